/*
 * Reports whether a byte array starts with the eight-byte PNG signature.
 */
package alpha.draw.store;

/**
 * Tells image formats apart by their leading bytes.
 */
public final class ImageBytesChecker {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private ImageBytesChecker() {
    }

    public static boolean isPng(byte[] bytes) {
        // Null or shorter input never counts as PNG, which also keeps the loop in bounds.
        if (bytes == null || bytes.length < PNG_SIGNATURE.length) {
            return false;
        }
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (bytes[i] != PNG_SIGNATURE[i]) {
                return false;
            }
        }
        return true;
    }
}

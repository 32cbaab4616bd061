// Stand-in for the file MIME sniffer the app names as mime.FileMimeInfo (outside code, not served):
// tells the image and video types the app handles apart by the file's leading bytes.
package mime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most the file's first 12 bytes and matches five signatures; an unreadable file, a short
 * read or no match leaves the MIME type null.
 */
public class FileMimeInfo {
    private final String mimeType;

    private FileMimeInfo(String mimeType) {
        this.mimeType = mimeType;
    }

    public static FileMimeInfo fromFile(File file) {
        byte[] head = new byte[12];
        int n = 0;
        try (InputStream in = new FileInputStream(file)) {
            int r;
            while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) {
                n += r;
            }
        } catch (IOException e) {
            return new FileMimeInfo(null);
        }
        String type = null;
        if (n >= 12 && is(head, 0, "RIFF") && is(head, 8, "WEBP")) {
            type = "image/webp";
        } else if (n >= 6 && is(head, 0, "GIF8")) {
            type = "image/gif";
        } else if (n >= 8 && (head[0] & 0xff) == 0x89 && is(head, 1, "PNG")) {
            type = "image/png";
        } else if (n >= 3 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8 && (head[2] & 0xff) == 0xff) {
            type = "image/jpeg";
        } else if (n >= 12 && is(head, 4, "ftyp")) {
            type = "video/mp4";
        }
        return new FileMimeInfo(type);
    }

    private static boolean is(byte[] bytes, int offset, String ascii) {
        for (int i = 0; i < ascii.length(); i++) {
            if (bytes[offset + i] != ascii.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public String getMimeType() {
        return mimeType;
    }
}

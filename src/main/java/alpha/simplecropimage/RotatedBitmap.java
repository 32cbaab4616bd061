/*
 * Pairs a bitmap with a rotation in degrees, stored modulo 360.
 */
package alpha.simplecropimage;

import android.graphics.Bitmap;

public class RotatedBitmap {
    private Bitmap bitmap;
    private int rotation;

    public RotatedBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        // Java's remainder keeps the sign, so 450 becomes 90 but -90 stays -90.
        this.rotation = rotation % 360;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public int getRotation() {
        return this.rotation;
    }
}

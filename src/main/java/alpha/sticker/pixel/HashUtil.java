/*
 * Folds a boolean, an int and two nullable objects into one hash with multiplier 31; null objects
 * contribute 0.
 */
package alpha.sticker.pixel;

import java.util.Objects;

public abstract class HashUtil {

    public static int hashCombine(boolean b, int i, Object obj1, Object obj2) {
        int h = Boolean.hashCode(b);
        h = h * 31 + i;
        h = h * 31 + Objects.hashCode(obj1);
        h = h * 31 + Objects.hashCode(obj2);

        return h;
    }
}

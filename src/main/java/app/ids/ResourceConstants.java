/*
 * Holds a single int constant set when the class initializes.
 */
package app.ids;

public abstract class ResourceConstants {
    public static final int resourceId;

    static {
        resourceId = 2131558601;
    }

}

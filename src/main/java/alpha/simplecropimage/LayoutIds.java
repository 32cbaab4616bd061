/*
 * Holds one fixed integer identifier, named for the video layout.
 */
package alpha.simplecropimage;

public abstract class LayoutIds {
    public static final int videoLayoutId = 2131558472;
}

/*
 * Holds fixed integer identifiers named for the crop and save titles and two messages.
 */
package alpha.simplecropimage;

public abstract class StringIds {
    public static final int cropTitle = 2131952228;
    public static final int errorMessage = 2131952368;
    public static final int loadingMessage = 2131952312;
    public static final int saveTitle = 2131952229;
}

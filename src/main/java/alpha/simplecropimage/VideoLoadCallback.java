/*
 * Receives the result of a video load: either the cause of its failure, or success.
 */
package alpha.simplecropimage;

public interface VideoLoadCallback {
    void onError(Exception error);

    void onLoaded();
}

package cookie;

/**
 * Extends {@link SetCookie} with ports, a comment URL and a discard flag.
 */
public interface SetCookie2 extends SetCookie {

    /**
     * Sets the ports of the cookie.
     * @param ports the ports
     */
    void setPorts(int[] ports);

    /**
     * Sets the comment URL of the cookie.
     * @param commentURL The value of the Comment-URL attribute.
     */
    void setCommentUrl(String commentURL);

    /**
     * Sets the value of the Discard attribute.
     * @param discard <tt>true</tt> to discard the cookie
     */
    void setDiscard(boolean discard);

}

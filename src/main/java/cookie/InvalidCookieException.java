package cookie;

/**
 * This exception signals that an HTTP cookie is invalid.
 */
public class InvalidCookieException extends CookieException {
    /**
     * Creates a new InvalidCookieException with a specified detail message.
     *
     * @param message the exception detail message
     */
    public InvalidCookieException(final String message) {
        // Carries only a message; no cause is chained.
        super(message);
    }
}

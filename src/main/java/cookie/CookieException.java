package cookie;

import org.apache.http.ProtocolException;

/**
 * Signals improper or incompatible {@link Cookie cookie} value.
 */
public class CookieException extends ProtocolException {

    /**
     * Creates a new CookieException with a specified message string.
     *
     * @param message The exception detail message
     */
    public CookieException(final String message) {
        // Takes a message only and passes it unchanged to ProtocolException.
        super(message);
    }

}

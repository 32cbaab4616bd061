package cookie;

import up.b0_2;

/**
 * Signals improper or incompatible {@link Cookie cookie} value.
 */
public class CookieException extends b0_2 {

    /**
     * Creates a new CookieException with a specified message string.
     *
     * @param message The exception detail message
     */
    public CookieException(final String message) {
        // Takes a message only and passes it unchanged to b0_2.
        super(message);
    }

}

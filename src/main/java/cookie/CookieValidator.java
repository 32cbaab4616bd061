package cookie;

import org.apache.http.cookie.Cookie;

/**
 * HTTP cookie validator. Provides cookie validation, parsing and matching functionalities for a cookie
 * specification.
 */
public interface CookieValidator {
    /**
     * Validates the cookie according to validation rules defined by the specification.
     *
     * @param cookie the Cookie to validate.
     * @param origin the cookie source to validate against.
     * @throws InvalidCookieException if cookie validation fails for this cookie specification
     */
    void validate(Cookie cookie, CookieOrigin origin)
            throws InvalidCookieException;

    /**
     * Matches the given value (property of the {@link Cookie}) with its cookie origin
     * according to the specification.
     *
     * @param cookie the Cookie to match.
     * @param origin the cookie source to match against.
     * @return <code>true</code> if the cookie matches the origin
     */
    boolean match(Cookie cookie, CookieOrigin origin);

    /**
     * Parse the cookie attribute and update the corresponding {@link Cookie}
     * properties.
     * @param cookie to be updated
     * @param value cookie attribute value from the cookie response header
     */
    void parse(SetCookie cookie, String value) throws CookieException;

}

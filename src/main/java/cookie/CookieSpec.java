package cookie;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;

/**
 * One cookie specification: it parses Set-Cookie headers into cookies, validates and matches them
 * against a CookieOrigin, and formats cookies into request headers. The lists are raw, so their
 * elements are untyped and callers must cast them.
 */
public interface CookieSpec {

    /**
     * Returns version of the state management this cookie specification conforms to.
     *
     * @return version of the state management specification
     */
    int getVersion();

    /**
     * Parse the <tt>"Set-Cookie"</tt> {@link Header}
     * into a list of <tt>Cookie</tt>s.
     *
     * @param header Set-Cookie or SetCookie2
     * @param origin details of the cookie source
     * @return the list of Cookie parsed from the header
     * @throws CookieException if parsing fails
     */
    List parse(Header header, CookieOrigin origin)
            throws CookieException;

    /**
     * Returns a request header identifying what version of the state
     * management specification is understood.
     *
     * @return version header
     */
    Header getVersionHeader();

    /**
     * Formats a list of cookies according to the specification.
     *
     * @param cookies Cookie's to format
     * @return formatted Cookie string
     */
    List formatCookies(List cookies);

    /**
     * Validates the cookie according to the rules applicable to this cookie spec.
     *
     * @throws InvalidCookieException if cookie validation fails
     */
    void validate(Cookie cookie, CookieOrigin origin)
            throws InvalidCookieException;

    /**
     * Determines if a cookie matches the target location.
     *
     * @return <code>true</code> if the cookie should be submitted
     * with a request with given attributes.
     */
    boolean match(Cookie cookie, CookieOrigin origin);

}

package cookie;

import org.apache.http.cookie.Cookie;
import java.util.Date;

/**
 * This interface represents a form of the cookie. In comparison to {@link Cookie}
 * this interface allows us to dynamically modify the value of the cookie.
 */
public interface SetCookie extends Cookie {

    /**
     * Sets the comment property of the cookie.
     * @param comment The comment of this cookie.
     */
    void setComment(String comment);
    /**
     * @param expiryDate the {@link Date} after which this cookie is no longer valid.
     */
    void setExpiryDate(java.util.Date expiryDate);

    /**
     * @param domain the domain of this cookie
     */
    void setDomain(String domain);

    /**
     * @param path The value of the path for this cookie
     */
    void setPath(String path);
    /**
     * Specifies whether or not this cookie should only be sent over secured
     * connections.
     *
     * @param secure true if this cookie should only be sent over secured
     * connections.
     */
    void setSecure(boolean secure);

    /**
     * Sets the version of the cookie specification to which this
     * cookie conforms.
     *
     * @param version the version of the cookie.
     */
    void setVersion(int version);
}

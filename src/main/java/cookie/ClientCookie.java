package cookie;

import org.apache.http.cookie.Cookie;

/**
 * A {@link Cookie} that also exposes its attributes.
 */
public interface ClientCookie extends Cookie {
    String getAttribute(String name);

    /**
     * Tells whether the named attribute is present, apart from its value.
     */
    boolean containsAttribute(String name);
}

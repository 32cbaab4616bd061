package cookie;

import org.apache.http.protocol.HttpContext;

/**
 * A factory for creating {@link CookieSpec} implementations.
 */
public interface CookieSpecProvider {

    /**
     * Takes a HttpContext context, where CookieSpecFactory takes a HttpParams.
     */
    CookieSpec create(HttpContext context);

}

package cookie;

import org.apache.http.params.HttpParams;

/**
 * A factory for instantiating {@link CookieSpec cookie specs}.
 */
public interface CookieSpecFactory {

    /**
     * Obtains an instance of {@link CookieSpec}.
     */
    CookieSpec create(HttpParams context);

}

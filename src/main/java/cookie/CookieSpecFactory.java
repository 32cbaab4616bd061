package cookie;

/**
 * A factory for instantiating {@link CookieSpec cookie specs}.
 */
public interface CookieSpecFactory {

    /**
     * Obtains an instance of {@link CookieSpec}.
     */
    CookieSpec create(tq.e_2 context);

}

package cookie;

/**
 * A factory for creating {@link CookieSpec} implementations.
 */
public interface CookieSpecProvider {

    /**
     * Takes a vq.e_2 context, where CookieSpecFactory takes a tq.e_2.
     */
    CookieSpec create(vq.e_2 context);

}

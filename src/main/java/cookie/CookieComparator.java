package cookie;

import org.apache.http.cookie.Cookie;
import java.io.Serializable;
import java.util.Comparator;

/**
 * The {@link Comparator} implementation for Cookies.
 *
 * <P>Sorting of Cookies is performed by comparing their name.
 * If two cookies have the same name, then by their domain.
 * If the domain is also the same, then by their path.
 */
public class CookieComparator implements Serializable, Comparator {
    /**
     * Orders by name, then domain ignoring case, then path. A null domain compares as empty, so it
     * sorts before any real domain.
     */
    public int compareCookies(Cookie c1, Cookie c2) {
        int cm = c1.getName().compareTo(c2.getName());
        if (cm == 0) {
            String d1 = c1.getDomain();
            String d2 = c2.getDomain();
            // a missing domain compares as empty; a domain without a dot gets ".local" appended
            d1 = (d1 == null) ? "" : (d1.indexOf('.') == -1) ? d1 + ".local" : d1;
            d2 = (d2 == null) ? "" : (d2.indexOf('.') == -1) ? d2 + ".local" : d2;
            cm = d1.compareToIgnoreCase(d2);
        }
        if (cm == 0) {
            String p1 = c1.getPath();
            String p2 = c2.getPath();
            // A null path compares equal to "/", so a cookie without a path ties with one whose
            // path is "/".
            p1 = (p1 == null) ? "/" : p1;
            p2 = (p2 == null) ? "/" : p2;
            cm = p1.compareTo(p2);
        }
        return cm;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Throws ClassCastException when either argument is not a Cookie.
        return compareCookies((Cookie) o1, (Cookie) o2);
    }
}

/*
 * Builds an Apache HttpClient scheme registry that maps http to plain sockets on port 80, and
 * https to the library's default SSL socket factory on port 443.
 */
package network;

import org.apache.http.conn.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;

public abstract class SchemeRegistryFactory {

    public static SchemeRegistry createSchemeRegistry() {
        final SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        registry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
        return registry;
    }

}

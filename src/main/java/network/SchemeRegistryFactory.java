package network;

import org.apache.http.conn.ssl.SSLSocketFactory;

import scheme.PlainSocketProvider;
import scheme.ProtocolRegistry;
import scheme.ProtocolScheme;

public abstract class SchemeRegistryFactory {

    /**
     * Registers plain "http" on port 80 and "https" on 443 with the library's default SSL socket
     * factory.
     */
    public static ProtocolRegistry createSchemeRegistry() {
        final ProtocolRegistry registry = new ProtocolRegistry();
        registry.register(new ProtocolScheme("http", 80, PlainSocketProvider.getDefault()));
        registry.register(new ProtocolScheme("https", 443, SSLSocketFactory.getSocketFactory()));
        return registry;
    }

}

/*
 * Immutable record of where a cookie came from: host, port, path and whether the connection is
 * secure. All values are checked and normalized once in the constructor and then only read.
 */
package cookie;

import java.util.Locale;

import org.apache.http.util.Args;
import org.apache.http.util.TextUtils;

/**
 * This class represents a cookie source, that is, target host, port,
 * path and security level.
 */
public final class CookieOrigin {
    private final String host;
    private final String path;
    private final int port;
    private final boolean secure;

    /**
     * Args throws IllegalArgumentException for a blank host, a negative port or a null path; a
     * blank but non-null path is accepted.
     */
    public CookieOrigin(final String host, int port, final String path, final boolean secure) {
        Args.notBlank(host, "Host");
        Args.notNegative(port, "Port");
        Args.notNull(path, "Path");
        // Locale.ROOT keeps lowercasing independent of the device locale.
        this.host = host.toLowerCase(Locale.ROOT);
        this.port = port;
        // When TextUtils.isBlank(path) is true, "/" is stored instead of the argument.
        if (!TextUtils.isBlank(path)) {
            this.path = path;
        } else {
            this.path = "/";
        }
        this.secure = secure;
    }

    public String getHost() {
        return this.host;
    }

    public String getPath() {
        return this.path;
    }

    public int getPort() {
        return this.port;
    }

    public boolean isSecure() {
        return this.secure;
    }

    @Override
    public String toString() {
        // Example: secure, host a.b, port 443 and path /x give [(secure)a.b:443/x].
        final StringBuilder buffer = new StringBuilder();
        buffer.append('[');
        if (this.secure) {
            buffer.append("(secure)");
        }
        buffer.append(this.host);
        buffer.append(':');
        buffer.append(Integer.toString(this.port));
        buffer.append(this.path);
        buffer.append(']');
        return buffer.toString();
    }

}

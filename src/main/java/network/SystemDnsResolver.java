/*
 * Resolves host names through InetAddress.getAllByName and returns every address; INSTANCE is one
 * shared resolver.
 */
package network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.conn.DnsResolver;

public class SystemDnsResolver implements DnsResolver {
	public final static SystemDnsResolver INSTANCE = new SystemDnsResolver();

	@Override
	public InetAddress[] resolve(String host) throws UnknownHostException { return InetAddress.getAllByName(host); }
}

/*
 * Stand-in for the ColdFusion server's IPUtils: which addresses are this machine's.
 */
package coldfusion.tools;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class IPUtils {

	private IPUtils() {
	}

	public static boolean isLocalHost(String host) {
		return "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host) || "::1".equals(host);
	}

	public static boolean isUnboundedAddress(String host) {
		return "0.0.0.0".equals(host) || "::".equals(host);
	}

	// a network address of the machine that is not a loopback one
	public static String getValidLocalAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			// no address
		}
		return null;
	}
}

/*
 * Stand-in for the ColdFusion server's IPAddressUtils.
 */
package coldfusion.util;

import coldfusion.tools.IPUtils;

public final class IPAddressUtils {

	private IPAddressUtils() {
	}

	public static boolean isLocalHost(String host) {
		return IPUtils.isLocalHost(host);
	}
}

/*
 * Stand-in for the ColdFusion server's RequestMonitor: the request timeout in seconds, the
 * setting coldfusion.requestTimeout (default 60).
 */
package coldfusion.runtime;

public final class RequestMonitor {

	private RequestMonitor() {
	}

	public static long getRequestTimeout() {
		return Long.getLong("coldfusion.requestTimeout", 60);
	}
}

/*
 * Stand-in for the ColdFusion server's CFLogs: the server and monitor logs.
 */
package coldfusion.log;

public final class CFLogs {
	public static final Logger SERVER_LOG = new Logger("coldfusion.server");
	public static final Logger MONITOR_LOG = new Logger("coldfusion.monitor");

	private CFLogs() {
	}
}

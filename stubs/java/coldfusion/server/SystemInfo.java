/*
 * Stand-in for the ColdFusion server's SystemInfo: the platform, from os.name and os.arch.
 */
package coldfusion.server;

public final class SystemInfo {
	private static final String OS = System.getProperty("os.name", "");
	private static final String ARCH = System.getProperty("os.arch", "");

	private SystemInfo() {
	}

	public static boolean isWindows() {
		return OS.startsWith("Windows");
	}

	public static boolean isLinux() {
		return OS.startsWith("Linux");
	}

	public static boolean isMac() {
		return OS.startsWith("Mac");
	}

	public static boolean isPPC() {
		return ARCH.startsWith("ppc");
	}
}

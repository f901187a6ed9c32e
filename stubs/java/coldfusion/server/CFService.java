/*
 * Stand-in for the ColdFusion server's CFService: files of the server's lib folder.
 */
package coldfusion.server;

import java.io.File;

public final class CFService {

	private CFService() {
	}

	public static String getLibPath() {
		return ServiceFactory.getRuntimeService().getLibDir();
	}

	public static File getFile(String name) {
		return new File(getLibPath(), name);
	}
}

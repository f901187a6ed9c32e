/*
 * Stand-in for the ColdFusion server's runtime service: the server's folders. The root folder
 * is the system property coldfusion.rootDir; lib, wwwroot and tmp lie under it.
 */
package coldfusion.server;

import java.io.File;

import javax.servlet.ServletContext;

public class RuntimeService {

	public String getRootDir() {
		return new File(System.getProperty("coldfusion.rootDir", "cfusion")).getAbsolutePath();
	}

	public String getLibDir() {
		return getRootDir() + File.separator + "lib";
	}

	public String getWebRoot() {
		return getRootDir() + File.separator + "wwwroot";
	}

	public String getTempCacheDirectory() {
		return getRootDir() + File.separator + "tmp";
	}

	public String getRealPath(ServletContext context, String path) {
		String realPath = context != null ? context.getRealPath(path) : null;
		return realPath != null ? realPath : new File(getWebRoot(), path).getPath();
	}
}

/*
 * Stand-in for the ColdFusion server's Utils: paths relative to the running page.
 */
package coldfusion.util;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.PageContext;

import java.io.File;

public final class Utils {

	private Utils() {
	}

	// the file of the page that the request runs
	public static String getBaseTemplatePath(PageContext pageContext) {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		return pageContext.getServletContext().getRealPath(request.getServletPath());
	}

	// a relative path is taken from the page's folder
	public static String getFileFullPath(String path, PageContext pageContext, boolean checkVfs) {
		if (path == null || path.contains("://") || new File(path).isAbsolute()) {
			return path;
		}
		return new File(new File(getBaseTemplatePath(pageContext)).getParentFile(), path).getPath();
	}
}

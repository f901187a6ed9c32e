/*
 * Stand-in for the ColdFusion server's VFSFileFactory: paths of a commons-vfs2 scheme (ram://
 * and the like) are VFS files, every other path is a plain java.io.File.
 */
package coldfusion.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;

public final class VFSFileFactory {
	private static final Pattern SCHEME = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*)://");

	private VFSFileFactory() {
	}

	public static boolean checkIfVFile(String path) {
		Matcher m = SCHEME.matcher(path);
		if (!m.find()) {
			return false;
		}
		String scheme = m.group(1).toLowerCase();
		return !scheme.equals("file") && !scheme.equals("http") && !scheme.equals("https");
	}

	public static File getFileObject(String path) {
		if (checkIfVFile(path)) {
			try {
				return new VFile(VFS.getManager().resolveFile(path));
			} catch (FileSystemException e) {
				// not a scheme that VFS knows: a plain path
			}
		}
		return new File(path);
	}

	public static OutputStream getOutputStream(File file) throws FileNotFoundException {
		if (file instanceof VFile) {
			try {
				return ((VFile) file).getFileObject().getContent().getOutputStream();
			} catch (FileSystemException e) {
				throw (FileNotFoundException) new FileNotFoundException(file.getPath()).initCause(e);
			}
		}
		return new FileOutputStream(file);
	}

	public static OutputStream getOutputStream(String path) throws FileNotFoundException {
		return getOutputStream(getFileObject(path));
	}

	public static InputStream getInputStream(File file) throws IOException {
		if (file instanceof VFile) {
			return ((VFile) file).getFileObject().getContent().getInputStream();
		}
		return new FileInputStream(file);
	}
}

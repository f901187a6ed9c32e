/*
 * Stand-in for the ColdFusion server's FileUtils: reading a file, VFS paths included.
 */
package coldfusion.tagext.io;

import coldfusion.vfs.VFSFileFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public final class FileUtils {

	private FileUtils() {
	}

	public static byte[] readBinaryFile(String path) {
		try (InputStream in = VFSFileFactory.getInputStream(VFSFileFactory.getFileObject(path))) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

/*
 * Stand-in for the ColdFusion server's VFile: a file of a commons-vfs2 file system (ram:// and
 * the like), seen as a java.io.File whose path is its URL.
 */
package coldfusion.vfs;

import java.io.File;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

public class VFile extends File {
	private static final long serialVersionUID = 1L;

	private final transient FileObject fileObject;

	public VFile(FileObject fileObject) {
		super(fileObject.getName().getURI());
		this.fileObject = fileObject;
	}

	public FileObject getFileObject() {
		return fileObject;
	}

	@Override
	public boolean exists() {
		try {
			return fileObject.exists();
		} catch (FileSystemException e) {
			return false;
		}
	}

	@Override
	public boolean isAbsolute() {
		return true;
	}

	@Override
	public String getPath() {
		return fileObject.getName().getURI();
	}

	@Override
	public String getAbsolutePath() {
		return getPath();
	}

	@Override
	public String toString() {
		return getPath();
	}
}

/*
 * Stand-in for the ColdFusion server's document service: the Developer edition's watermark image.
 */
package coldfusion.osgi.services;

import coldfusion.server.CFService;

import java.io.File;

public class DocumentService {

	public File getWmimageFileWithChecksum() {
		File file = CFService.getFile("watermark.png");
		return file.isFile() ? file : null;
	}
}

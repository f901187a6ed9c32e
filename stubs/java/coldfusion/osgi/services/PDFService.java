/*
 * Stand-in for the ColdFusion server's PDF module (PDFBox 3): applies what the service
 * manager does not, after a conversion.
 */
package coldfusion.osgi.services;

import coldfusion.document.webkit.core.DocumentSettingsWebkit;
import coldfusion.document.webkit.core.HtmlToPdfPageLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PDFService {
	private final List<String> fontDirs = new ArrayList<String>();

	public void initFonts(List<String> userFontDirs, List<String> fontFiles, List<String> systemFontDirs) {
		fontDirs.clear();
		fontDirs.addAll(userFontDirs);
		fontDirs.addAll(systemFontDirs);
	}

	public void applyExtraAttributesForWebkit(DocumentSettingsWebkit settings, ByteArrayOutputStream pdf,
			boolean addWaterMark, String encryption, String ownerPassword, String permissions, String userPassword,
			Object waterMarkImage, boolean encryptionSet, HtmlToPdfPageLayout pageLayout, Object waterMarkImageOrig,
			String language) {
	}
}

/*
 * Stand-in for the ColdFusion server's PDF module (PDFBox 3): applies what the service
 * manager does not, after a conversion: the plain-text and image headers/footers, the
 * Developer edition's watermark and the encryption.
 */
package coldfusion.osgi.services;

import coldfusion.document.webkit.core.DocumentSettingsWebkit;
import coldfusion.document.webkit.core.HeaderFooterObject;
import coldfusion.document.webkit.core.HtmlToPdfPageLayout;
import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.htmltopdf.HtmlToPdfItemTag;
import coldfusion.tagext.htmltopdf.HtmlToPdfTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;

public class PDFService {
	private static final float POINTS_PER_INCH = 72f;
	private static final float FONT_SIZE = 10f;
	private static final Pattern HTML = Pattern.compile(HtmlToPdfTag.HTML_PATTERN);
	private static final int[] ROMAN_VALUES = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
	private static final String[] ROMAN_NUMERALS = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };

	private final List<String> fontDirs = new ArrayList<String>();

	public void initFonts(List<String> userFontDirs, List<String> fontFiles, List<String> systemFontDirs) {
		fontDirs.clear();
		fontDirs.addAll(userFontDirs);
		fontDirs.addAll(systemFontDirs);
	}

	// rewrites the PDF in pdf; on failure it throws and leaves pdf as it was
	public void applyExtraAttributesForWebkit(DocumentSettingsWebkit settings, ByteArrayOutputStream pdf,
			boolean addWaterMark, String encryption, String ownerPassword, String permissions, String userPassword,
			Object waterMarkImage, boolean encryptionSet, HtmlToPdfPageLayout pageLayout, Object waterMarkImageOrig,
			String language) {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try (PDDocument doc = Loader.loadPDF(pdf.toByteArray())) {
			int pageCount = doc.getNumberOfPages();
			PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			PDImageXObject waterMark = null;
			if (addWaterMark && waterMarkImage instanceof ImageService.Image) {
				waterMark = LosslessFactory.createFromImage(doc, ((ImageService.Image) waterMarkImage).getBufferedImage());
			}
			HeaderFooterObject[] headerFooters = { settings.getHeader(), settings.getFooter() };
			PDImageXObject[] hfImages = new PDImageXObject[headerFooters.length];
			for (int i = 0; i < headerFooters.length; i++) {
				if (headerFooters[i] != null && headerFooters[i].getImage() instanceof ImageService.Image) {
					hfImages[i] = LosslessFactory.createFromImage(doc,
							((ImageService.Image) headerFooters[i].getImage()).getBufferedImage());
				}
			}
			for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
				PDPage page = doc.getPage(pageIndex);
				PDRectangle box = page.getCropBox();
				try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
					if (waterMark != null) {
						cs.drawImage(waterMark, box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight());
					}
					for (int i = 0; i < headerFooters.length; i++) {
						HeaderFooterObject hf = headerFooters[i];
						if (hf == null) {
							continue;
						}
						if (hfImages[i] != null) {
							drawImage(cs, box, hf, hfImages[i]);
						} else if (hf.getContentProvider() != null) {
							String content = hf.getContentProvider().getContent(pageIndex, pageCount);
							// content with HTML was rendered by the service manager
							if (content != null && !HTML.matcher(content).find()) {
								drawText(cs, box, hf, font, withPageNumbers(content, pageIndex + 1, pageCount, hf.getNumberFormat()));
							}
						}
					}
				}
			}
			if (encryptionSet && encryption != null && !encryption.equalsIgnoreCase("None")) {
				encrypt(doc, encryption, ownerPassword, permissions, userPassword);
			}
			doc.save(result);
		} catch (ApplicationException e) {
			throw e;
		} catch (Throwable e) {
			throw new ApplicationException(e);
		}
		pdf.reset();
		pdf.writeBytes(result.toByteArray());
	}

	// the page number tokens that the tag leaves in a header or footer not evaluated at print time
	private static String withPageNumbers(String content, int pageNumber, int pageCount, String numberFormat) {
		String current = formatNumber(pageNumber, numberFormat);
		String last = formatNumber(pageCount, numberFormat);
		return content.replace(HtmlToPdfItemTag.PAGENUMBER, current).replace(HtmlToPdfItemTag.CURRENTPAGENUMBER, current)
				.replace(HtmlToPdfItemTag.LAST_PAGENUMBER, last).replace(HtmlToPdfItemTag.TOTALPAGECOUNT, last);
	}

	private static String formatNumber(int number, String numberFormat) {
		boolean lowerCase = HtmlToPdfItemTag.FORMAT_ROMAN_LCASE.equalsIgnoreCase(numberFormat);
		if (!lowerCase && !HtmlToPdfItemTag.FORMAT_ROMAN_UCASE.equalsIgnoreCase(numberFormat)) {
			return String.valueOf(number);
		}
		StringBuilder roman = new StringBuilder();
		for (int i = 0; i < ROMAN_VALUES.length; i++) {
			for (; number >= ROMAN_VALUES[i]; number -= ROMAN_VALUES[i]) {
				roman.append(ROMAN_NUMERALS[i]);
			}
		}
		return lowerCase ? roman.toString().toLowerCase() : roman.toString();
	}

	private static void setOpacity(PDPageContentStream cs, HeaderFooterObject hf) throws IOException {
		if (hf.getOpacity() < 10) {
			PDExtendedGraphicsState state = new PDExtendedGraphicsState();
			state.setNonStrokingAlphaConstant(hf.getOpacity() / 10f);
			state.setStrokingAlphaConstant(hf.getOpacity() / 10f);
			cs.setGraphicsStateParameters(state);
		}
	}

	// x of an item of the given width between the left and right margins
	private static float alignedX(PDRectangle box, HeaderFooterObject hf, float width) {
		float left = box.getLowerLeftX() + (float) hf.getLeftMargin() * POINTS_PER_INCH;
		float right = box.getUpperRightX() - (float) hf.getRightMargin() * POINTS_PER_INCH;
		if ("LEFT".equalsIgnoreCase(hf.getAlign())) {
			return left;
		}
		if ("RIGHT".equalsIgnoreCase(hf.getAlign())) {
			return right - width;
		}
		return left + (right - left - width) / 2;
	}

	private static void drawImage(PDPageContentStream cs, PDRectangle box, HeaderFooterObject hf, PDImageXObject image)
			throws IOException {
		float width = image.getWidth();
		float height = image.getHeight();
		float y = hf.isHeader()
				? box.getUpperRightY() - (float) hf.getTopMargin() * POINTS_PER_INCH - height
				: box.getLowerLeftY() + (float) hf.getBottomMargin() * POINTS_PER_INCH;
		cs.saveGraphicsState();
		setOpacity(cs, hf);
		cs.drawImage(image, alignedX(box, hf, width), y, width, height);
		cs.restoreGraphicsState();
	}

	private static void drawText(PDPageContentStream cs, PDRectangle box, HeaderFooterObject hf, PDType1Font font,
			String content) throws IOException {
		String text = encodable(font, content.replaceAll("\\s+", " ").trim());
		if (text.isEmpty()) {
			return;
		}
		float width = font.getStringWidth(text) / 1000 * FONT_SIZE;
		float ascent = font.getFontDescriptor().getAscent() / 1000 * FONT_SIZE;
		float descent = -font.getFontDescriptor().getDescent() / 1000 * FONT_SIZE;
		float y = hf.isHeader()
				? box.getUpperRightY() - (float) hf.getTopMargin() * POINTS_PER_INCH - ascent
				: box.getLowerLeftY() + (float) hf.getBottomMargin() * POINTS_PER_INCH + descent;
		cs.saveGraphicsState();
		setOpacity(cs, hf);
		cs.beginText();
		cs.setFont(font, FONT_SIZE);
		cs.newLineAtOffset(alignedX(box, hf, width), y);
		cs.showText(text);
		cs.endText();
		cs.restoreGraphicsState();
	}

	// the text with '?' for what the font cannot show
	private static String encodable(PDType1Font font, String text) {
		StringBuilder sb = new StringBuilder();
		text.codePoints().forEach(cp -> {
			String ch = new String(Character.toChars(cp));
			try {
				font.encode(ch);
				sb.append(ch);
			} catch (IllegalArgumentException | IOException e) {
				sb.append('?');
			}
		});
		return sb.toString();
	}

	private static void encrypt(PDDocument doc, String encryption, String ownerPassword, String permissions,
			String userPassword) throws IOException {
		AccessPermission access = new AccessPermission(0);
		if (permissions != null) {
			for (String perm : permissions.split(",")) {
				perm = perm.trim();
				if (perm.equalsIgnoreCase("All")) {
					access = new AccessPermission();
				} else if (perm.equalsIgnoreCase("AllowPrinting")) {
					access.setCanPrint(true);
					access.setCanPrintFaithful(true);
				} else if (perm.equalsIgnoreCase("AllowDegradedPrinting")) {
					access.setCanPrint(true);
				} else if (perm.equalsIgnoreCase("AllowModifyContents")) {
					access.setCanModify(true);
				} else if (perm.equalsIgnoreCase("AllowCopy")) {
					access.setCanExtractContent(true);
				} else if (perm.equalsIgnoreCase("AllowModifyAnnotations")) {
					access.setCanModifyAnnotations(true);
				} else if (perm.equalsIgnoreCase("AllowFillIn")) {
					access.setCanFillInForm(true);
				} else if (perm.equalsIgnoreCase("AllowAssembly")) {
					access.setCanAssembleDocument(true);
				} else if (perm.equalsIgnoreCase("AllowScreenReaders")) {
					access.setCanExtractForAccessibility(true);
				}
				// None and AllowSecure grant no permission bit
			}
		}
		StandardProtectionPolicy policy = new StandardProtectionPolicy(ownerPassword == null ? "" : ownerPassword,
				userPassword == null ? "" : userPassword, access);
		if (encryption.equalsIgnoreCase("RC4_40")) {
			policy.setEncryptionKeyLength(40);
			policy.setPreferAES(false);
		} else if (encryption.equalsIgnoreCase("AES_128")) {
			policy.setEncryptionKeyLength(128);
			policy.setPreferAES(true);
		} else {
			// RC4_128 and RC4_128M
			policy.setEncryptionKeyLength(128);
			policy.setPreferAES(false);
		}
		doc.protect(policy);
	}
}

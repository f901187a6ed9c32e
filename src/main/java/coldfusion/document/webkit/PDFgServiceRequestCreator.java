/*
 * Builds the XML request text for a PDF conversion service from a DocumentSettingsWebkit and, for
 * the pdfReactor engine, a map of extra string settings. Every setting is written as one <Setting
 * name='…' value='…'/> element. The overloaded addEntry methods decide whether each element
 * appears: null strings and negative numbers are dropped, and booleans are always written.
 * buildConvertPDFRequest produces a complete PDFConversion/PDFOperation document.
 * buildSectionConvertPDFRequestTask produces one PDFTask block. buildConvertPDFRequestForSection
 * returns only the opening of the operation, and the public END_OPERATION constant can close it.
 * The engine name decides how margins and page sizes are written: the pdfReactor branch writes
 * them unscaled, while the webkit branch multiplies them by PDFgRequestUtil.PIXEL_CONVERT_VALUE.
 */
package coldfusion.document.webkit;

import coldfusion.document.webkit.core.DocumentSettingsWebkit;
import coldfusion.document.webkit.core.HtmlToPdfMargin;
import coldfusion.document.webkit.core.HtmlToPdfPageLayout;
import coldfusion.runtime.RequestMonitor;
import coldfusion.vfs.VFSFileFactory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * utility class to create XML request to pass on to rest service
 */
public final class PDFgServiceRequestCreator {

    /**
     * Each key constant ends in this text, so addEntry only has to append the value and
     * END_ELEMENT, for example OVERWRITE plus true gives <Setting name='Overwrite' value='true'/>.
     */
    private static final String VALUE = "' value='";
    private static final String SETTING_NAME = "<Setting name='";

    // common setting names
    private static final String AUTHPASSWORD = SETTING_NAME+"AuthPassword"+VALUE;
    private static final String AUTHUSER = SETTING_NAME+"AuthUser"+VALUE;
    private static final String DEVWATERMARK = SETTING_NAME+"AddDeveloperWatermark"+VALUE;
    private static final String BOOKMARKS = SETTING_NAME+"Bookmarks"+VALUE;
    private static final String FONTEMBED = SETTING_NAME+"FontEmbed"+VALUE;
    private static final String SCALE = SETTING_NAME+"Scale"+VALUE;

    private static final String ORIENTATION = SETTING_NAME+"Orientation"+VALUE;
    private static final String PAGEHEIGHT = SETTING_NAME+"PageHeight"+VALUE;
    private static final String PAGEWIDTH = SETTING_NAME+"PageWidth"+VALUE;
    private static final String CONVERSION_TIMEOUT = SETTING_NAME+"ConversionTimeout"+VALUE;
    private static final String MIMETYPE = SETTING_NAME+"MimeType"+VALUE;
    private static final String OVERWRITE = SETTING_NAME+"Overwrite"+VALUE;
    private static final String DESTFILE = SETTING_NAME+"DestFile"+VALUE;
    private static final String BASEURL = SETTING_NAME+"BaseURL"+VALUE;
    private static final String SOURCEURL = SETTING_NAME+"SourceURL"+VALUE;
    private static final String HEADERFOOTER = SETTING_NAME+"HeaderFooter"+VALUE;

    private static final String MARGINBOTTOM = SETTING_NAME+"MarginBottom"+VALUE;
    private static final String MARGINTOP = SETTING_NAME+"MarginTop"+VALUE;
    private static final String MARGINRIGHT = SETTING_NAME+"MarginRight"+VALUE;
    private static final String MARGINLEFT = SETTING_NAME+"MarginLeft"+VALUE;
    private static final String LANGUAGE = SETTING_NAME+"Language"+VALUE;
    private static final String PAGETYPE = SETTING_NAME+"PageType"+VALUE;
    /**
     * The lowercase name matches the "unit" key that addSettingsForPdfReactor reads from the extra
     * settings map.
     */
    private static final String UNIT = SETTING_NAME+"unit"+VALUE;
    private static final String CONFORMANCE = SETTING_NAME+"Conformance"+VALUE;
    private static final String CFLICENSE = SETTING_NAME+"CfLicense"+VALUE;

    private static final String HEADER = SETTING_NAME+"Header"+VALUE;
    private static final String HEADER_ALIGN = SETTING_NAME+"Header_Align"+VALUE;
    private static final String HEADER_LEFTMARGIN = SETTING_NAME+"Header_LeftMargin"+VALUE;
    private static final String HEADER_RIGHTMARGIN = SETTING_NAME+"Header_RightMargin"+VALUE;
    private static final String HEADER_TOPMARGIN = SETTING_NAME+"Header_TopMargin"+VALUE;
    private static final String HEADER_NUMBERFORMAT = SETTING_NAME+"Header_NumberFormat"+VALUE;
    private static final String HEADER_OPACITY = SETTING_NAME+"Header_Opacity"+VALUE;
    private static final String HEADER_CONTENT = SETTING_NAME+"Header_Content"+VALUE;

    private static final String FOOTER = SETTING_NAME+"Footer"+VALUE;
    private static final String FOOTER_ALIGN = SETTING_NAME+"Footer_Align"+VALUE;
    private static final String FOOTER_LEFTMARGIN = SETTING_NAME+"Footer_LeftMargin"+VALUE;
    private static final String FOOTER_RIGHTMARGIN = SETTING_NAME+"Footer_RightMargin"+VALUE;
    private static final String FOOTER_BOTTOMMARGIN = SETTING_NAME+"Footer_BottomMargin"+VALUE;
    private static final String FOOTER_NUMBERFORMAT = SETTING_NAME+"Footer_NumberFormat"+VALUE;
    private static final String FOOTER_OPACITY = SETTING_NAME+"Footer_Opacity"+VALUE;
    private static final String FOOTER_CONTENT = SETTING_NAME+"Footer_Content"+VALUE;

    private static final String CONVERT_PDF = "<PDFConversion><PDFOperation name='ConvertPDF'>";
    /**
     * Closes the two elements that CONVERT_PDF opens.
     */
    public static final String END_OPERATION = "</PDFOperation></PDFConversion>";
    private static final String TASK_START_ELEMENT = "<PDFTask>";
    private static final String TASK_END_ELEMENT = "</PDFTask>";

    /**
     * Closes the single-quoted value attribute and the self-closing Setting element.
     */
    private static final String END_ELEMENT = "'/>";

    /**
     * Creates XML for section convert task request.
     * <PDFTask> Set of section settings </PDFTask>
     *
     * @param sectionSettings section settings
     * @return request XML
     */
    public static String buildSectionConvertPDFRequestTask(final DocumentSettingsWebkit sectionSettings) {

        StringBuffer initData = new StringBuffer();
        initData.append(TASK_START_ELEMENT);
        // Only source, base URL, MIME type, credentials and scaled margins go inside the task, and
        // no PDFConversion wrapper is added.
        addSectionConvertData(sectionSettings, initData);
        initData.append(TASK_END_ELEMENT);
        return initData.toString();

    }

    /**
     * Creates the opening part of the XML for section convert PDF.
     * <PDFConversion><PDFOperation name='ConvertPDF'> Set of common settings
     * (the closing elements are not appended)
     *
     * @param pdfSettings PDF settings
     * @return request XML
     */
    public static String buildConvertPDFRequestForSection(final DocumentSettingsWebkit pdfSettings) {

        StringBuffer initData = new StringBuffer();
        initData.append(CONVERT_PDF);
        // Writes no SourceURL, BaseURL, margins, page sizes or closing tags, so the returned
        // string is not well-formed on its own.
        addCommonConversionData(pdfSettings, initData);
        return initData.toString();
    }

    /**
     * Creates XML for /convertpdf request. <PDFConversion><PDFOperation name='ConvertPDF'>... set of all settings ...
     * </PDFOperation></PDFConversion>
     *
     * @param pdfSettings       PDF settings
     * @param otherPdfSettings  PDF specific other settings
     * @param engine            conversion engine name (pdfReactor or webkit)
     * @return request XML
     */
    public static String buildConvertPDFRequest(final DocumentSettingsWebkit pdfSettings,
            final HashMap<String, String> otherPdfSettings, final String engine) {

        StringBuffer initData = new StringBuffer();
        initData.append(CONVERT_PDF);

        // The URL is XML-unescaped here because addEntry escapes it again, so an incoming
        // "a&amp;b" is sent as "a&amp;b" rather than "a&amp;amp;b".
        addEntry(initData, SOURCEURL, StringEscapeUtils.unescapeXml(pdfSettings.getPageURL()));
        addEntry(initData, BASEURL, pdfSettings.getBaseURL());

        addCommonConversionData(pdfSettings, initData);

        // The engine name is matched ignoring case, and any other name adds no margins or page
        // sizes; a null engine throws NullPointerException.
        if (engine.equalsIgnoreCase("pdfReactor")) {
            addSettingsForPdfReactor(pdfSettings, otherPdfSettings, initData);
            addHeaderFooterSettingsForPdfReactor(pdfSettings, otherPdfSettings, initData);
        } else if (engine.equalsIgnoreCase("webkit")) {
            addMarginsForWebKit(pdfSettings, initData);
            addPageDimensionsForWebKit(pdfSettings, initData);
        }

        initData.append(END_OPERATION);

        return initData.toString();
    }

    /**
     * Writes the settings shared by the full and section-opening requests, with elements in call
     * order; the page layout must be non-null because its orientation is read without a check.
     */
    private static void addCommonConversionData(final DocumentSettingsWebkit pdfSettings, final StringBuffer initData) {

        final String outputFile = pdfSettings.getOutputFile();
        // DestFile is written only when an output file is set and VFSFileFactory.checkIfVFile
        // rejects it; otherwise the element is omitted entirely.
        if (outputFile != null && !(VFSFileFactory.checkIfVFile(outputFile))) {
            addEntry(initData, DESTFILE, outputFile);
        }

        addEntry(initData, OVERWRITE, pdfSettings.isOverwrite());
        addEntry(initData, MIMETYPE, pdfSettings.getMimeType());

        addEntry(initData, ORIENTATION, pdfSettings.getPageLayout().getOrientation());
        // The addEntry overload is chosen by the getter's numeric type, and a negative scale
        // produces no element.
        addEntry(initData, SCALE, pdfSettings.getScale());
        addEntry(initData, FONTEMBED, pdfSettings.isFontEmbed());
        // Bookmarks is sent as the uppercase strings TRUE or FALSE, while the other flags use the
        // boolean overload and come out as lowercase true or false.
        addEntry(initData, BOOKMARKS, pdfSettings.isBookmark() ? "TRUE" : "FALSE");
        addEntry(initData, DEVWATERMARK, pdfSettings.isAddDevWatermark());

        addEntry(initData, HEADERFOOTER, pdfSettings.isShowHeader());

        addEntry(initData, AUTHUSER, pdfSettings.getAuthUser());
        addEntry(initData, AUTHPASSWORD, pdfSettings.getAuthPassword());

        // The timeout goes through the long overload, so a negative value such as -1 omits
        // ConversionTimeout, while 0 is still sent.
        final long requestTimeout = RequestMonitor.getRequestTimeout();
        addEntry(initData, CONVERSION_TIMEOUT, requestTimeout);
    }

    /**
     * Section requests send the page URL as is, without the unescaping buildConvertPDFRequest
     * applies, so an existing "&amp;" is escaped again to "&amp;amp;".
     */
    private static void addSectionConvertData(final DocumentSettingsWebkit sectionSettings, final StringBuffer initData) {

        addEntry(initData, SOURCEURL, sectionSettings.getPageURL());
        addEntry(initData, BASEURL, sectionSettings.getBaseURL());
        addEntry(initData, MIMETYPE, sectionSettings.getMimeType());
        addEntry(initData, AUTHUSER, sectionSettings.getAuthUser());
        addEntry(initData, AUTHPASSWORD, sectionSettings.getAuthPassword());

        // margins for section
        addMarginsForWebKit(sectionSettings, initData);
    }

    /**
     * Null values write nothing. The value is escaped with escapeXml, so ampersands, angle
     * brackets and quotes cannot break out of the single-quoted attribute, for example O'Neil
     * becomes O&apos;Neil.
     */
    private static void addEntry(final StringBuffer initData, final String key, final String value) {

        if (value != null) {
            initData.append(key);
            initData.append(StringEscapeUtils.escapeXml(value));
            initData.append(END_ELEMENT);
        }
    }

    /**
     * Booleans have no absent state, so this overload always writes an element with the value true
     * or false.
     */
    private static void addEntry(final StringBuffer initData, final String key, final boolean value) {
        initData.append(key);
        initData.append(value);
        initData.append(END_ELEMENT);
    }

    /**
     * Only values of zero or above are written, so callers can pass -1 to leave the setting out.
     */
    private static void addEntry(final StringBuffer initData, final String key, final long value) {

        if (value >= 0) {
            initData.append(key);
            initData.append(value);
            initData.append(END_ELEMENT);
        }
    }

    /**
     * Same rule as the long overload. NaN fails the comparison and is omitted, and a value is
     * printed in Double.toString form, for example 72.0.
     */
    private static void addEntry(final StringBuffer initData, final String key, final double value) {
        if (value >= 0) {
            initData.append(key);
            initData.append(value);
            initData.append(END_ELEMENT);
        }
    }

    /**
     * Margins are converted to strings before addEntry, so the only value skipped is the -1
     * sentinel; any other negative margin is still sent. Page width and height use the numeric
     * overloads and are dropped when negative.
     */
    private static void addSettingsForPdfReactor(final DocumentSettingsWebkit pdfSettings, final HashMap<String, String> otherPdfSettings, final StringBuffer initData) {
        final HtmlToPdfPageLayout pageLayout = pdfSettings.getPageLayout();
        if (pageLayout != null) {
            final HtmlToPdfMargin margin = pageLayout.getMargin();
            if (margin.getLeft() != -1) {
                addEntry(initData, MARGINLEFT, String.valueOf(margin.getLeft()));
            }

            if (margin.getRight() != -1) {
                addEntry(initData, MARGINRIGHT, String.valueOf(margin.getRight()));
            }

            if (margin.getTop() != -1) {
                addEntry(initData, MARGINTOP, String.valueOf(margin.getTop()));
            }

            if (margin.getBottom() != -1) {
                addEntry(initData, MARGINBOTTOM, String.valueOf(margin.getBottom()));
            }

            addEntry(initData, PAGEWIDTH, pageLayout.getPagewidth());
            addEntry(initData, PAGEHEIGHT, pageLayout.getPageheight());
        }

        // Map keys are matched exactly and case-sensitively, so each key must be spelled as shown
        // here to be forwarded.
        if (otherPdfSettings != null) {
            if (otherPdfSettings.get("Language") != null) {
                addEntry(initData, LANGUAGE, otherPdfSettings.get("Language"));
            }
            if (otherPdfSettings.get("PageType") != null) {
                addEntry(initData, PAGETYPE, otherPdfSettings.get("PageType"));
            }
            if (otherPdfSettings.get("unit") != null) {
                addEntry(initData, UNIT, otherPdfSettings.get("unit"));
            }
            if (otherPdfSettings.get("Conformance") != null) {
                addEntry(initData, CONFORMANCE, otherPdfSettings.get("Conformance"));
            }
            if (otherPdfSettings.get("CfLicense") != null) {
                addEntry(initData, CFLICENSE, otherPdfSettings.get("CfLicense"));
            }
        }
    }

    /**
     * The Header and Footer values come from the map, but their detail settings are sent only when
     * the matching getHeader or getFooter on the settings object is non-null.
     */
    private static void addHeaderFooterSettingsForPdfReactor(final DocumentSettingsWebkit pdfSettings,
                                                             final HashMap<String, String> otherPdfSettings,
                                                             final StringBuffer initData) {
        if (otherPdfSettings == null) {
            return;
        }

        // Written whenever the map holds a non-null Header value, whether or not getHeader is set.
        addEntry(initData, HEADER, otherPdfSettings.get("Header"));
        if (pdfSettings.getHeader() != null) {
            addEntry(initData, HEADER_ALIGN, otherPdfSettings.get("Header_Align"));
            addEntry(initData, HEADER_LEFTMARGIN, otherPdfSettings.get("Header_LeftMargin"));
            addEntry(initData, HEADER_RIGHTMARGIN, otherPdfSettings.get("Header_RightMargin"));
            addEntry(initData, HEADER_TOPMARGIN, otherPdfSettings.get("Header_TopMargin"));
            addEntry(initData, HEADER_NUMBERFORMAT, otherPdfSettings.get("Header_NumberFormat"));
            addEntry(initData, HEADER_OPACITY, otherPdfSettings.get("Header_Opacity"));
            if (otherPdfSettings.get("Header_Content") != null) {
                // The content is Base64-encoded from its UTF-8 bytes, for example "Hi" becomes
                // "SGk=". The Base64 alphabet contains no XML-special characters, so escaping
                // leaves it unchanged.
                String base64HeaderContent = Base64.getEncoder().encodeToString(otherPdfSettings.get("Header_Content").getBytes(StandardCharsets.UTF_8));
                addEntry(initData, HEADER_CONTENT, base64HeaderContent);
            }
        }

        addEntry(initData, FOOTER, otherPdfSettings.get("Footer"));
        if (pdfSettings.getFooter() != null) {
            addEntry(initData, FOOTER_ALIGN, otherPdfSettings.get("Footer_Align"));
            addEntry(initData, FOOTER_LEFTMARGIN, otherPdfSettings.get("Footer_LeftMargin"));
            addEntry(initData, FOOTER_RIGHTMARGIN, otherPdfSettings.get("Footer_RightMargin"));
            addEntry(initData, FOOTER_BOTTOMMARGIN, otherPdfSettings.get("Footer_BottomMargin"));
            addEntry(initData, FOOTER_NUMBERFORMAT, otherPdfSettings.get("Footer_NumberFormat"));
            addEntry(initData, FOOTER_OPACITY, otherPdfSettings.get("Footer_Opacity"));

            // Footer content is encoded in the same way as header content.
            if (otherPdfSettings.get("Footer_Content") != null) {
                String base64FooterContent = Base64.getEncoder().encodeToString(otherPdfSettings.get("Footer_Content").getBytes(StandardCharsets.UTF_8));
                addEntry(initData, FOOTER_CONTENT, base64FooterContent);
            }
        }

    }

    // margins are scaled by 72 (inches to points) for WebKit
    private static void addMarginsForWebKit(final DocumentSettingsWebkit pdfSettings, final StringBuffer initData) {
        // Each side is tested against the -1 sentinel before scaling, so an unset margin is
        // omitted rather than multiplied. This is also the only margin handling used by section
        // tasks.
        final HtmlToPdfPageLayout pageLayout = pdfSettings.getPageLayout();
        if (pageLayout != null) {
            final HtmlToPdfMargin margin = pageLayout.getMargin();
            if (margin.getLeft() != -1) {
                addEntry(initData, MARGINLEFT, String.valueOf(margin.getLeft()*PDFgRequestUtil.PIXEL_CONVERT_VALUE));
            }

            if (margin.getRight() != -1) {
                addEntry(initData, MARGINRIGHT, String.valueOf(margin.getRight()*PDFgRequestUtil.PIXEL_CONVERT_VALUE));
            }

            if (margin.getTop() != -1) {
                addEntry(initData, MARGINTOP, String.valueOf(margin.getTop()*PDFgRequestUtil.PIXEL_CONVERT_VALUE));
            }

            if (margin.getBottom() != -1) {
                addEntry(initData, MARGINBOTTOM, String.valueOf(margin.getBottom()*PDFgRequestUtil.PIXEL_CONVERT_VALUE));
            }
        }
    }

    private static void addPageDimensionsForWebKit(final DocumentSettingsWebkit pdfSettings, final StringBuffer initData) {
            // The page layout is read without a null check. Each scaled size goes to the numeric
            // addEntry overload that its type selects, so a negative product writes no element.
            addEntry(initData, PAGEWIDTH, pdfSettings.getPageLayout().getPagewidth()*PDFgRequestUtil.PIXEL_CONVERT_VALUE);
            addEntry(initData, PAGEHEIGHT, pdfSettings.getPageLayout().getPageheight()*PDFgRequestUtil.PIXEL_CONVERT_VALUE);
    }

}

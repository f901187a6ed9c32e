/*
 * Implements a child tag of HtmlToPdfTag that either writes a page break into the output or builds
 * a header or footer description and hands it to that enclosing tag. Attribute setters validate
 * and store values, doStartTag finds the enclosing HtmlToPdfTag and prepares page-number
 * placeholders, and doEndTag assembles a HeaderFooterObject from the stored attributes. The
 * CFHTMLTOPDF hidden scope is shared with body evaluation: placeholders are put there at start and
 * cleared at end. release restores the constructor defaults so the same instance can serve the
 * next use.
 */
package coldfusion.tagext.htmltopdf;

import coldfusion.document.DefaultPageNoCallbackHandler;
import coldfusion.document.DocumentScope;
import coldfusion.document.webkit.PDFgHFContentProviderImpl;
import coldfusion.document.webkit.PDfgHFStaticContentProvider;
import coldfusion.document.webkit.core.HeaderFooterObject;
import coldfusion.document.webkit.core.PDFgHFContentProvider;
import coldfusion.pdf.core.PDFDocException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.ChildTag;
import coldfusion.tagext.FunctionGeneratorTag;

import jakarta.servlet.jsp.tagext.Tag;

import java.io.IOException;
import java.util.Map;

public class HtmlToPdfItemTag extends ChildTag implements FunctionGeneratorTag {
    private static final long serialVersionUID = 1L;
    private static final String COMMA = ",";
    private static final String ALIGN = "align";
    private static final String IMAGENAME = "image";
    private String type;
    private Object image;
    private boolean isBase64;
    private boolean showOnPrint;
    private String align;
    private String numberFormat;
    private double marginLeft;
    private double marginRight;
    private double marginTop;
    private double marginBottom;
    private int opacity;
    private boolean evalAtPrint;
    private String funcName;
    private Map extraAttributes;
    private Tag parentTag;
    /**
     * Placeholder tokens written into the document scope so page-number expressions in the body
     * produce markers rather than real numbers.
     */
    public static final String PAGENUMBER = "_PAGENUMBER";
    public static final String CURRENTPAGENUMBER = "_CURRENTPAGENUMBER";
    public static final String LAST_PAGENUMBER = "_LASTPAGENUMBER";
    public static final String TOTALPAGECOUNT = "_TOTALPAGECOUNT";
    public static final String ALIGN_LEFT = "LEFT";
    public static final String ALIGN_CENTER = "CENTER";
    public static final String ALIGN_RIGHT = "RIGHT";
    public static final String FORMAT_ROMAN_UCASE = "UPPERCASEROMAN";
    public static final String FORMAT_ROMAN_LCASE = "LOWERCASEROMAN";
    public static final String FORMAT_NUMERIC = "NUMERIC";
    /**
     * Divisor that turns a centimetre margin into inches, e.g. 2.54 cm becomes 1.0.
     */
    private static final double INCH_TO_CM = 2.54;

    /**
     * Defaults: centred, numeric numbering, margins of 1.0 left and right and 0.5 top and bottom,
     * and full opacity 10. release must reset these same values.
     */
    public HtmlToPdfItemTag() {
        super(HtmlToPdfTag.class);
        this.type = null;
        this.isBase64 = false;
        this.align = ALIGN_CENTER;
        this.numberFormat = FORMAT_NUMERIC;
        this.extraAttributes = null;
        this.parentTag = null;
        this.marginLeft = 1.0;
        this.marginRight = 1.0;
        this.marginTop = 0.5;
        this.marginBottom = 0.5;
        this.opacity = 10;
        this.evalAtPrint = false;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
        // Only pagebreak, header and footer are accepted, compared case-insensitively; any other
        // value throws HtmlToPdfItemInvalidType.
        if (!type.equalsIgnoreCase("pagebreak") && !type.equalsIgnoreCase("header") && !type.equalsIgnoreCase("footer")) {
            throw new HtmlToPdfItemInvalidType(type);
        }
    }

    public void setImage(Object image) {
        // Accepts a value the image service recognises as an image, a string that is not blank
        // after trimming, or any array. A string of only spaces is rejected as an empty image
        // attribute.
        if (!(ServiceFactory.getImageService() != null && ServiceFactory.getImageService().isImage(image)) && !(image instanceof String && !"".equals(((String) image).trim())) && !image.getClass().isArray() && !(image instanceof byte[])) {
            throw new EmptyAttributeException(IMAGENAME);
        } else {
            this.image = image;
        }
    }

    public void setIsBase64(boolean base64) {
        this.isBase64 = base64;
    }

    public void setShowOnPrint(boolean showOnPrint) {
        this.showOnPrint = showOnPrint;
    }

    public void setOpacity(int opacity) {
        // Range is 0 to 10 inclusive, so 11 or -1 throws with the offending value as text.
        if (opacity >= 0 && 10 >= opacity) {
            this.opacity = opacity;
        } else {
            throw new HtmlToPdfInvalidOpacityException("" + opacity);
        }
    }

    public void setMarginBottom(double marginBottom) {
        this.marginBottom = marginBottom;
    }

    public void setMarginTop(double marginTop) {
        this.marginTop = marginTop;
    }

    public void setMarginRight(double marginRight) {
        this.marginRight = marginRight;
    }

    public void setMarginLeft(double marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setAlign(String align) {
        // Matching ignores case, but the value is stored as given, so "left" stays lower-case.
        if (!"".equals(align) && (ALIGN_CENTER.equalsIgnoreCase(align) || ALIGN_LEFT.equalsIgnoreCase(align) || ALIGN_RIGHT.equalsIgnoreCase(align))) {
            this.align = align;
        } else {
            throw new InvalidValueException(ALIGN, align, ALIGN_CENTER + COMMA + ALIGN_LEFT + COMMA + ALIGN_RIGHT);
        }
    }

    public void setNumberFormat(String numberFormat) {
        // Like align, the value is stored as given after a case-insensitive check against the
        // three formats.
        if (!"".equals(numberFormat) && (FORMAT_NUMERIC.equalsIgnoreCase(numberFormat) || FORMAT_ROMAN_LCASE.equalsIgnoreCase(numberFormat) || FORMAT_ROMAN_UCASE.equalsIgnoreCase(numberFormat))) {
            this.numberFormat = numberFormat;
        } else {
            throw new InvalidValueException("numberformat", numberFormat, FORMAT_NUMERIC + COMMA + FORMAT_ROMAN_LCASE + COMMA + FORMAT_ROMAN_UCASE);
        }
    }

    public void setEvalAtPrint(boolean evalAtPrint) {
        this.evalAtPrint = evalAtPrint;
    }

    public void setAttributecollection(Map map) {
        this.extraAttributes = map;
    }

    public void setAncestor(Tag tag) {
        this.parentTag = tag;
    }

    public int doStartTag() throws HtmlToPdfTag.HtmlToPdfTagException {
        this.onTagStart();
        boolean bHasDocParent = false;
        // An ancestor set through setAncestor takes precedence over the container's parent.
        if (this.parentTag == null) {
            this.parentTag = this.getParent();
        }

        // Walks up the tag chain until an HtmlToPdfTag is found; parentTag then points at it,
        // which handleHFRequestForWebKit relies on when it casts and registers the header or
        // footer.
        while (this.parentTag != null) {
            if (this.parentTag instanceof HtmlToPdfTag) {
                bHasDocParent = true;
                break;
            }

            this.parentTag = this.parentTag.getParent();
        }

        if (!bHasDocParent) {
            throw new HtmlToPdfMissingParentTagException();
        } else {
            // A page break has no body: it writes an empty paragraph with page-break-before and
            // returns SKIP_BODY.
            if (this.type.equalsIgnoreCase("pagebreak")) {
                try {
                    // When the writer is a CFOutput, the write is bracketed by cfoutput(true) and
                    // cfoutput(false).
                    if (this.out instanceof CFOutput) {
                        ((CFOutput)this.out).cfoutput(true);
                    }

                    this.out.write("\n<br><p STYLE=\"page-break-before:always\"></p>\n");
                    if (this.out instanceof CFOutput) {
                        ((CFOutput)this.out).cfoutput(false);
                    }
                } catch (IOException e) {
                    throw new HtmlToPdfItemPageBreakException(e);
                }

                return SKIP_BODY;
            } else {
                // Evaluation at print time only works with numeric numbering, so combining it with
                // a Roman format fails here.
                if (this.evalAtPrint && !this.numberFormat.equalsIgnoreCase(FORMAT_NUMERIC)) {
                    throw new HtmlToPdfItemEvalAtPrintValidationException();
                } else {
                    // For static content, the body sees placeholder tokens for the current page
                    // and the total count; handleHFRequestForWebKit clears the scope afterwards.
                    if (!this.evalAtPrint && this.fContext != null) {
                        DocumentScope docScope = (DocumentScope)this.fContext.hiddenScope.get("CFHTMLTOPDF");
                        docScope.put("CURRENTPAGENUMBER", PAGENUMBER);
                        docScope.put("TOTALPAGECOUNT", LAST_PAGENUMBER);
                    }

                    // The body is buffered and evaluated once, since doAfterBody always returns
                    // SKIP_BODY.
                    return EVAL_BODY_BUFFERED;
                }
            }
        }
    }

    public int doAfterBody() throws HtmlToPdfTag.HtmlToPdfTagException {
        return SKIP_BODY;
    }

    public int doEndTag() throws HtmlToPdfTag.HtmlToPdfTagException {
        this.onTagEnd();
        // Page breaks were fully handled in doStartTag; only headers and footers are built here.
        if (!this.type.equalsIgnoreCase("pagebreak")) {
            this.handleHFRequestForWebKit();
        }

        return EVAL_PAGE;
    }

    private void handleHFRequestForWebKit() {
        PDFgHFContentProvider contentProvider = null;
        // With no function name, contentProvider stays null and only an image, if set, supplies
        // the content.
        if (this.funcName != null) {
            // At print time the content is produced through a callback handler bound to the
            // document scope; otherwise a static provider is built now, and any failure becomes
            // HeaderFooterContentException naming the type.
            if (this.evalAtPrint && this.fContext != null) {
                DocumentScope docScope = (DocumentScope)this.fContext.hiddenScope.get("CFHTMLTOPDF");
                DefaultPageNoCallbackHandler callbackHandler = new DefaultPageNoCallbackHandler(docScope);
                contentProvider = new PDFgHFContentProviderImpl(this.pageContext, this.funcName, this.extraAttributes, callbackHandler);
            } else {
                try {
                    contentProvider = new PDfgHFStaticContentProvider(this.pageContext, this.funcName, this.extraAttributes);
                } catch (Throwable th) {
                    throw new HeaderFooterContentException(this.type);
                }
            }
        }

        HeaderFooterObject hf = new HeaderFooterObject();
        hf.setHeader(this.type.equalsIgnoreCase("header"));
        hf.setBase64(this.isBase64);
        hf.setAlign(this.align);
        // The unit comes from the enclosing HtmlToPdfTag located in doStartTag.
        boolean bInch = ((HtmlToPdfTag)this.parentTag).getUnit().equalsIgnoreCase("in");
        // margins are given in centimeters unless the parent uses inches
        if (!bInch) {
            // Each margin is divided by 2.54, so a top margin of 1.27 cm becomes 0.5 inches.
            this.marginTop /= INCH_TO_CM;
            this.marginBottom /= INCH_TO_CM;
            this.marginLeft /= INCH_TO_CM;
            this.marginRight /= INCH_TO_CM;
        }

        hf.setBottomMargin(this.marginBottom);
        hf.setLeftMargin(this.marginLeft);
        hf.setRightMargin(this.marginRight);
        hf.setTopMargin(this.marginTop);
        hf.setNumberFormat(this.numberFormat);
        hf.setOpacity(this.opacity);
        hf.setShowOnPrint(this.showOnPrint);
        // An image takes precedence: when one is set, the content provider is not attached.
        if (this.image != null) {
            this.convertImage(this.image);
            hf.setImage(this.image);
        } else {
            hf.setContentProvider(contentProvider);
        }

        // A header replaces the parent's header; anything else, which here can only be a footer,
        // replaces its footer.
        if (this.parentTag instanceof HtmlToPdfTag) {
            if (this.type.equalsIgnoreCase("header")) {
                ((HtmlToPdfTag)this.parentTag).setHeader(hf);
            } else {
                ((HtmlToPdfTag)this.parentTag).setFooter(hf);
            }
        }

        // Removes the placeholder entries put into the document scope in doStartTag so they do not
        // leak into later evaluation.
        if (!this.evalAtPrint && this.fContext != null) {
            DocumentScope docScope = (DocumentScope)this.fContext.hiddenScope.get("CFHTMLTOPDF");
            docScope.clear();
        }

    }

    /**
     * Any failure from the image service is reported as an empty image attribute.
     */
    private void convertImage(Object image) {
        try {
            this.image = ServiceFactory.getImageService().convertImage(image, this.isBase64, this.pageContext);
        } catch (Exception e) {
            throw new EmptyAttributeException(IMAGENAME);
        }
    }

    public void setFunctionName(String funcName) {
        this.funcName = funcName;
    }

    @Override
    public void release() {
        // Resets every attribute to its constructor default before the instance is reused.
        this.parentTag = null;
        this.type = null;
        this.image = null;
        this.isBase64 = false;
        this.showOnPrint = false;
        this.align = ALIGN_CENTER;
        this.numberFormat = FORMAT_NUMERIC;
        this.marginLeft = 1.0;
        this.marginRight = 1.0;
        this.marginTop = 0.5;
        this.marginBottom = 0.5;
        this.opacity = 10;
        this.evalAtPrint = false;
        this.funcName = null;
        super.release();
    }

    /**
     * Thrown when the image attribute is missing, blank, or cannot be converted.
     */
    public class EmptyAttributeException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String attrName;

        public EmptyAttributeException(String attrName) {
            this.attrName = attrName;
        }
    }

    /**
     * Carries the rejected type value.
     */
    public class HtmlToPdfItemInvalidType extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String type;

        public HtmlToPdfItemInvalidType(String type) {
            this.type = type;
        }
    }

    /**
     * Thrown when no HtmlToPdfTag encloses this tag.
     */
    public class HtmlToPdfMissingParentTagException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Carries the out-of-range opacity as text.
     */
    public class HtmlToPdfInvalidOpacityException extends PDFDocException {
        private static final long serialVersionUID = 1L;
        public String attrVal;

        public HtmlToPdfInvalidOpacityException(String value) {
            this.attrVal = value;
        }
    }

    /**
     * Carries the attribute name, the rejected value and a comma-separated list of allowed values.
     */
    public class InvalidValueException extends PDFDocException {
        private static final long serialVersionUID = 1L;
        public String attrName;
        public String attrValue;
        public String valueList;

        public InvalidValueException(String name, String value, String list) {
            this.attrName = name;
            this.attrValue = value;
            this.valueList = list;
        }
    }

    /**
     * Carries the item type, header or footer, whose static content could not be built.
     */
    public class HeaderFooterContentException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String content;

        public HeaderFooterContentException(String content) {
            this.content = content;
        }
    }

    /**
     * Wraps the IOException from writing the page-break markup.
     */
    public class HtmlToPdfItemPageBreakException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        HtmlToPdfItemPageBreakException(Throwable ex) {
            super(ex);
        }
    }

    /**
     * Thrown when evalAtPrint is combined with a non-numeric number format.
     */
    public class HtmlToPdfItemEvalAtPrintValidationException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }
}

package coldfusion.tagext.htmltopdf;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.document.DocumentScope;
import coldfusion.document.webkit.DocumentInvalidEncryptionStrengthWebkit;
import coldfusion.document.webkit.HttpPDFRequestHandler;
import coldfusion.document.webkit.PDFgErrorHandler;
import coldfusion.document.webkit.PDFgRequestUtil;
import coldfusion.document.webkit.PDFgServiceManager;
import coldfusion.document.webkit.PDFgServiceManagerHelper;
import coldfusion.document.webkit.PDFgServiceRequestCreator;
import coldfusion.document.webkit.core.DocumentSettingsWebkit;
import coldfusion.document.webkit.core.HeaderFooterObject;
import coldfusion.document.webkit.core.HtmlToPdfConstants;
import coldfusion.document.webkit.core.HtmlToPdfMargin;
import coldfusion.document.webkit.core.HtmlToPdfPageLayout;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.jsp.JspWriterIncludeResponse;
import coldfusion.log.CFLogs;
import coldfusion.osgi.services.PDFService;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.NeoPageContext;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.io.FileUtils;
import coldfusion.tagext.net.ResolvePage;
import coldfusion.util.Semaphore;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;

import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.tagext.BodyTag;
import jakarta.servlet.jsp.tagext.Tag;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.vfs2.FileObject;

/**
 * Returns EVAL_BODY_BUFFERED from doStartTag so the container buffers the body into bodyContent,
 * which doAfterBody reads before doEndTag converts.
 */
public class HtmlToPdfTag extends GenericTag implements BodyTag {
    private static final long serialVersionUID = 1;
    private static final GenericTagPermission tp = new GenericTagPermission("cfhtmltopdf");
    /**
     * Used only when the PDF is streamed to the response, as the filename in an inline
     * Content-disposition header.
     */
    private String saveAsName;
    private String source;
    /**
     * setSource fills either srcUrl or sourceFile; populatePDFSettingsObj prefers sourceFile when
     * it exists and falls back to srcUrl.
     */
    private URL srcUrl;
    private File sourceFile;
    private String destination = null;
    private boolean overwrite = false;
    private String name = null;
    private String language = "English";
    private String content = null;
    private String orientation = "Portrait";
    private String pagetype = "LETTER";
    /**
     * Read only when pagetype is CUSTOM; held in the tag's unit until setupSizeMargins converts
     * centimetres to inches in place.
     */
    private double pagewidth;
    private double pageheight;
    private String unit = "in";
    /**
     * -1 marks a margin that was not given; setupSizeMargins skips the centimetre conversion for
     * that value so the marker survives into HtmlToPdfMargin.
     */
    private double margintop = -1;
    private double marginbottom = -1;
    private double marginleft = -1;
    private double marginright = -1;
    private String conformance;
    private String encryption = "None";
    private String ownerpassword = null;
    private String userpassword = null;
    private String permissions = null;
    private URL baseurl = null;
    /**
     * Holds the generated PDF; set by processPDFgRequest or, as a fallback, by getByteOut reading
     * the destination file, and consumed by doEndTag.
     */
    private ByteArrayOutputStream byteOut = null;
    private HtmlToPdfMargin margin = new HtmlToPdfMargin();
    private HtmlToPdfPageLayout pagelayout = new HtmlToPdfPageLayout();
    private boolean bHaveHF = false;
    private HeaderFooterObject header = null;
    private HeaderFooterObject footer = null;
    /**
     * True only while this instance holds the single permit of taskwaiter, so the finally block in
     * convertToPDF releases only what it acquired.
     */
    private boolean bSingleThreadInUse = false;
    /**
     * Static with one permit, so under the standard edition only one conversion runs at a time
     * across every tag instance in the JVM.
     */
    private static Semaphore taskwaiter = new Semaphore(1);
    /**
     * Set when the source is an absolute file; it forces a local service manager and makes a
     * remote one reject the request.
     */
    private boolean hasAbsoluteFile = false;
    /**
     * Records that the encryption attribute was given at all, including "None", and is passed
     * through to the PDF service.
     */
    private boolean encryptionSet = false;
    private boolean addWaterMark = false;
    /**
     * Built once by setupWaterMarkImage: the Orig image keeps the file's size, and this one is a
     * copy resized to 612 by 792.
     */
    private static Object waterMarkImageObj = null;
    private static Object waterMarkImageObjOrig = null;

    /**
     * These keys name entries in the string map built by addOtherConfigSettings and passed
     * alongside the settings object when the request XML is built.
     */
    public static final String MARGINBOTTOM = "MarginBottom";
    public static final String MARGINTOP = "MarginTop";
    public static final String MARGINRIGHT = "MarginRight";
    public static final String MARGINLEFT = "MarginLeft";
    public static final String LANGUAGE = "Language";
    public static final String ENCRYPTION = "Encryption";
    public static final String PAGETYPE = "PageType";
    public static final String PERMISSIONS = "Permissions";
    public static final String SAVEASNAME = "SaveAsName";
    public static final String UNIT = "unit";
    public static final String CONFORMANCE = "Conformance";
    /**
     * Filled lazily by getValidConformanceValues; doStartTag checks conformance against it with a
     * case-sensitive contains.
     */
    public static List<String> valid_conformance_vals = null;
    
    public static final String PDFA1A = "PDFA1a";
    public static final String PDFA1B = "PDFA1b";
    public static final String PDFA2A = "PDFA2a";
    public static final String PDFA2B = "PDFA2b";
    public static final String PDFA2U = "PDFA2u";
    public static final String PDFA3A = "PDFA3a";
    public static final String PDFA3B = "PDFA3b";
    public static final String PDFA3U = "PDFA3u";
    
    public static final String OWNERPASSWORD = "OwnerPassword";
    public static final String USERPASSWORD = "UserPassword";
    public static final String CFLICENSE = "CfLicense";
    public static final String HEADER = "Header";
    public static final String HEADER_ALIGN ="Header_Align";
    public static final String HEADER_LEFTMARGIN ="Header_LeftMargin" ;
    public static final String HEADER_RIGHTMARGIN ="Header_RightMargin";
    public static final String HEADER_TOPMARGIN ="Header_TopMargin";
    public static final String HEADER_BOTTOMMARGIN ="Header_BottomMargin";
    public static final String HEADER_NUMBERFORMAT ="Header_NumberFormat";
    public static final String HEADER_OPACITY ="Header_Opacity";
    public static final String HEADER_CONTENT ="Header_Content";
    public static final String FOOTER = "Footer";
    public static final String FOOTER_ALIGN ="Footer_Align";
    public static final String FOOTER_LEFTMARGIN ="Footer_LeftMargin";
    public static final String FOOTER_RIGHTMARGIN ="Footer_RightMargin";
    public static final String FOOTER_TOPMARGIN ="Footer_TopMargin";
    public static final String FOOTER_BOTTOMMARGIN ="Footer_BottomMargin";
    public static final String FOOTER_NUMBERFORMAT ="Footer_NumberFormat";
    public static final String FOOTER_OPACITY ="Footer_Opacity";
    public static final String FOOTER_CONTENT ="Footer_Content";
    public static final String HEADER_FOOTER_HTML_PRESENT ="Header_Footer_Html_Present";
    /**
     * Matches a '<' ... '>' run in which quoted sections may hold '>', so <a title="x>y"> matches
     * as one tag while "a < b" has no match.
     */
    public static final String HTML_PATTERN = "<(\"[^\"]*\"|'[^']*'|[^'\">])*>";

    /**
     * Synchronized so concurrent first calls don't build the list twice, and it is rebuilt if
     * found empty; contains is case-sensitive, so "pdfa1b" is rejected while "PDFA1b" passes.
     */
    public static synchronized List<String> getValidConformanceValues() {
    	if(valid_conformance_vals == null || valid_conformance_vals.isEmpty()){
	    	valid_conformance_vals = new ArrayList<String>();
	    	valid_conformance_vals.add(PDFA1A);
	    	valid_conformance_vals.add(PDFA1B);
	    	valid_conformance_vals.add(PDFA2A);
	    	valid_conformance_vals.add(PDFA2B);
	    	valid_conformance_vals.add(PDFA2U);
	    	valid_conformance_vals.add(PDFA3A);
	    	valid_conformance_vals.add(PDFA3B);
	    	valid_conformance_vals.add(PDFA3U);
    	}
    	return valid_conformance_vals;
    }

    /**
     * Does anything only for a developer license; if reading the image fails, the IOException is
     * logged and both static image fields keep their previous values.
     */
    public static void setupWaterMarkImage() {
        if ( ServiceFactory.getLicenseService().isDeveloper() )
        {
            File waterMarkImageFile = getWaterMarkImage();
            if ( waterMarkImageFile!= null )
            {
                BufferedImage img = null;
                try
                {
                    img = ImageIO.read( waterMarkImageFile );
                    if ( img!= null )
                    {
                        waterMarkImageObjOrig = ServiceFactory.getImageService().newImage(img,null);
                        waterMarkImageObj = ServiceFactory.getImageService().newImage(waterMarkImageObjOrig,null);
                        // Resizes only the copy, leaving waterMarkImageObjOrig at the original
                        // dimensions for the PDF service.
                        ServiceFactory.getImageService().resize(waterMarkImageObj,String.valueOf(612.0), String.valueOf(792.0) ,"highestPerformance");
                    }
                }
                catch ( IOException e )
                {
                    CFLogs.SERVER_LOG.error(e);
                }
            }
        }
    }

    public void enableHasAbsoluteFile() {
        hasAbsoluteFile=true;
    }

    protected HtmlToPdfPageLayout getPagelayout() {
        return this.pagelayout;
    }

    protected Permission getPermission() {
        return tp;
    }

    public String getConformance() {
        return this.conformance;
    }

    public void setConformance(String conformance) {
        this.conformance = conformance;
    }

    public String getDestination() {
        return this.destination;
    }

    public void setDestination(String destination) {
        // Stores the full path resolved against the page context, so a relative destination is
        // relative to the calling page rather than the process directory.
        this.destination = Utils.getFileFullPath(destination, pageContext,true);
    }

    public boolean isOverwrite() {
        return this.overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLanguage() {
        return this.language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getPagetype() {
        return this.pagetype;
    }

    /**
     * The field is assigned before validation; the layout signals an unknown type with
     * IllegalArgumentException, which becomes the tag's own page-type exception.
     */
    public void setPagetype(String pagetype) {
        this.pagetype = pagetype;
        try {
            this.pagelayout.setPagetype(pagetype);
        } catch (IllegalArgumentException e) {
            throw new HtmlToPdfInvalidPageTypeException(pagetype);
        }
    }

    public double getPagewidth() {
        return this.pagewidth;
    }

    public void setPagewidth(double pw) {
        this.pagewidth = pw;
    }

    public double getPageheight() {
        return this.pageheight;
    }

    public void setPageheight(double ph) {
        this.pageheight = ph;
    }

    public String getOrientation() {
        return this.orientation;
    }

    /**
     * Accepts any letter case but stores the canonical spelling, e.g. "LANDSCAPE" becomes
     * "Landscape", before copying it into the page layout.
     */
    public void setOrientation(String orientation) {
        if (orientation.equalsIgnoreCase("Landscape")) {
            this.orientation = "Landscape";
        } else if (orientation.equalsIgnoreCase("Portrait")) {
            this.orientation = "Portrait";
        } else {
            throw new HtmlToPdfInvalidOrientationException(orientation);
        }
        this.pagelayout.setOrientation(this.orientation);
    }

    public double getMargintop() {
        return this.margintop;
    }

    public void setMargintop(double m) {
        this.margintop = m;
    }

    public double getMarginbottom() {
        return this.marginbottom;
    }

    public void setMarginbottom(double m) {
        this.marginbottom = m;
    }

    public double getMarginleft() {
        return this.marginleft;
    }

    public void setMarginleft(double m) {
        this.marginleft = m;
    }

    public double getMarginright() {
        return this.marginright;
    }

    public void setMarginright(double m) {
        this.marginright = m;
    }

    public String getUnit() {
        return this.unit;
    }

    public void setUnit(String unit) {
        // Stores the value as given, so "CM" is kept as "CM"; later checks use equalsIgnoreCase,
        // so case does not matter downstream.
        if (unit.equalsIgnoreCase("in") || unit.equalsIgnoreCase("cm")) {
            this.unit = unit;
        } else {
            throw new HtmlToPdfInvalidUnitException(unit);
        }
    }

    public String getEncryption() {
        return this.encryption;
    }

    public void setEncryption(String encryption) {
        // Five values are accepted in any letter case; encryptionSet records that the attribute
        // was given even when it is "None".
        if (encryption.equalsIgnoreCase("RC4_40") || encryption.equalsIgnoreCase("RC4_128") || encryption.equalsIgnoreCase("RC4_128M") || encryption.equalsIgnoreCase("AES_128") || encryption.equalsIgnoreCase("None")) {
            this.encryption = encryption.trim();
            this.encryptionSet = true;
        } else {
            throw new DocumentInvalidEncryptionStrengthWebkit(encryption);
        }
    }

    public void setOwnerpassword(String ownerpassword) {
        this.ownerpassword = ownerpassword;
    }

    public void setUserpassword(String userpassword) {
        this.userpassword = userpassword;
    }

    public String getPermissions() {
        return this.permissions;
    }

    /**
     * Each comma-separated token is trimmed and must be a known permission, e.g. "AllowPrinting,
     * AllowCopy" passes, while "AllowPrinting,,AllowCopy" fails on the empty token; a null or
     * blank string is also rejected. The field is assigned before the checks run.
     */
    public void setPermissions(String permissions) {
        this.permissions = permissions;
        if (permissions != null && permissions.trim().length() != 0) {
            String permArr[] = permissions.split(",");
            for (int i = 0; i < permArr.length; i++) {
                String perm = permArr[i].trim();
                if (perm.equalsIgnoreCase("AllowPrinting") || perm.equalsIgnoreCase("AllowModifyContents") || perm.equalsIgnoreCase("AllowCopy") || perm.equalsIgnoreCase("AllowModifyAnnotations") || perm.equalsIgnoreCase("AllowFillIn") || perm.equalsIgnoreCase("AllowAssembly") || perm.equalsIgnoreCase("AllowScreenReaders") || perm.equalsIgnoreCase("AllowDegradedPrinting") || perm.equalsIgnoreCase("All") || perm.equalsIgnoreCase("None") || perm.equalsIgnoreCase("AllowSecure")) {
                    continue;
                }
                // The exception carries the whole permissions string, not only the offending
                // token.
                throw new HtmlToPdfInvalidEncryptionPermission(permissions);
            }

        } else {
            throw new HtmlToPdfInvalidEncryptionPermission(permissions);
        }
    }

    public String getSaveAsName() {
        return saveAsName;
    }

    private String encodeURL(String url) {
        URI uri_decoded = null;
        try {
            // '+' is escaped first because URLDecoder would otherwise turn it into a space.
            url = url.replace("+", "%2B");
            String decodedURL = URLDecoder.decode(url, "UTF-8");
            URL url_decoded = new URL(decodedURL);
            uri_decoded = new URI(url_decoded.getProtocol(), url_decoded.getUserInfo(), url_decoded.getHost(), url_decoded.getPort(), url_decoded.getPath(), url_decoded.getQuery(), url_decoded.getRef());
        } catch (Exception e) {
            // Exception while decoding the url, returning with original url
            return url;
        }
        return uri_decoded.toASCIIString();
    }

    public void setSaveAsName(String saveAsName) {
        this.saveAsName = saveAsName;
    }

    /**
     * Non-URL VFS paths that are absolute and exist become sourceFile; everything else is encoded
     * and resolved against the current request into srcUrl. source keeps the encoded form when the
     * URL branch succeeds.
     */
    public void setSource(String source) {
        if (source == null || source.trim().length() == 0) {
            throw new HtmlToPdfInvalidSrcException(source);
        }
        source = source.trim();
        File f = VFSFileFactory.getFileObject(source);
        if (!isURL(f) && f.isAbsolute() && f.exists()) {
            this.sourceFile = f;
            this.hasAbsoluteFile = true;
        } else {
            try {
                source = encodeURL(source);
                this.srcUrl = new URL(resolveURL(source));
            } catch (HtmlToPdfInvalidSrcException | MalformedURLException e) {
                // Second chance for an absolute existing path whose URL resolution failed; the
                // separator test limits this to systems that use '/'.
                if(File.separatorChar=='/' && f.isAbsolute() && f.exists()) { // on Unix-like systems an existing absolute path is accepted as source file
                    this.sourceFile = f;
                    this.hasAbsoluteFile = true;
                } else {
                    throw new HtmlToPdfInvalidSrcException(source);
                }
            }
        }
        this.source = source;
    }

    /**
     * Decides by the class name of the commons-vfs FileObject, so http and url provider objects
     * count as URLs even though VFS can report them as absolute.
     */
    private boolean isURL(File f) {
        if (f instanceof VFile) {
            FileObject fo = ((VFile) f).getFileObject();
            return (fo.getClass().getName().contains("HttpFileObject") || fo.getClass().getName().contains("UrlFileObject"));
        }
        return false;
    }

    public String getSource() {
        return source;
    }

    /**
     * Setting either header or footer turns on bHaveHF, which is never turned off here except by
     * cleanup.
     */
    public synchronized void setHeader(HeaderFooterObject header) {
        if (!bHaveHF) {
            bHaveHF = true;
        }
        this.header = header;
    }

    public synchronized void setFooter(HeaderFooterObject footer) {
        if (!bHaveHF) {
            bHaveHF = true;
        }
        this.footer = footer;
    }

    public synchronized boolean isHaveHF() {
        return bHaveHF;
    }

    /**
     * Caches the page's own address as a URL. For a DummyHttpServletRequest it uses the translated
     * filesystem path as a file URL, otherwise the request URL.
     */
    public URL getBaseURL() throws MalformedURLException {
        if (baseurl == null) {
            if (request instanceof DummyHttpServletRequest) {
                String url = request.getPathTranslated();
                baseurl = new File(url).toURI().toURL();
            } else {
                String url = request.getRequestURL().toString();
                baseurl = new URL(url);
            }
        }
        return baseurl;
    }

    public synchronized HeaderFooterObject getHeader() {
        return header;
    }

    public synchronized HeaderFooterObject getFooter() {
        return footer;
    }

    public HtmlToPdfMargin getMargin() {
        return this.margin;
    }

    private String resolveURL(String src) {
        ResolvePage rp = new ResolvePage();
        String baseUrlStr = null;
        try {
            baseUrlStr = getBaseURL().toString();
            String parentUrl = rp.prepareUrl(baseUrlStr);
            String actualBaseUrl = rp.baseUrl(baseUrlStr);
            String contextUrl = actualBaseUrl + this.request.getContextPath();
            String resolvedUrl = rp.resolveUrl(src, parentUrl, contextUrl);

            if (resolvedUrl == null) {
                return src;
            } else if (resolvedUrl.startsWith(contextUrl)) {
                String uriStr = resolvedUrl.substring(contextUrl.length(), resolvedUrl.length());
                String path = application.getRealPath(uriStr);
                File f = VFSFileFactory.getFileObject(path);
                // a local page that maps to a missing absolute file is an invalid source
                if (f.isAbsolute() && !f.exists()) {
                    // Thrown here and caught in setSource, which may still accept the string as an
                    // absolute Unix path.
                    throw new HtmlToPdfInvalidSrcException(src);
                } else {
                    return resolvedUrl;
                }
            } else {
                // Adding "http://" explicitly to the urls starting with "www."
                if (src.toLowerCase().startsWith("www.")) {
                    return "http://" + src;
                } else {
                    return resolvedUrl;
                }
            }
        } catch (MalformedURLException e) {
            return src;
        }
    }

    /**
     * Checks run in order before any work: feature routing, the probe request, nesting, passwords,
     * encryption, overwrite, conformance, then size and margins. Each failure throws, so no body
     * is buffered for an invalid tag.
     */
    public int doStartTag() throws HtmlToPdfTagException {
        onTagStart();
        FeatureRouter.getInstance()
                .allowFeature(EFRConstants.pdf_generation, tagNameFromClass(), null);
        String conttype = request.getHeader("User-Agent");
        // A request whose User-Agent is "contype" only gets the PDF content type, and the page
        // stops through AbortException.
        if (conttype != null && conttype.equalsIgnoreCase("contype")) {
            response.setContentType("application/pdf");
            throw new AbortException();
        }

        boolean bHasDocParent = false;
        // Walks every ancestor, not just the direct parent, so an HtmlToPdfTag anywhere above this
        // one is rejected; the exception names the class of that ancestor.
        Tag parentTag = getParent();
        while (parentTag != null) {
            if (parentTag instanceof HtmlToPdfTag) {
                bHasDocParent = true;
                break;
            }
            parentTag = parentTag.getParent();
        }
        if (bHasDocParent) {
            throw new HtmlToPdfInvalidParentTagException(parentTag.getClass()
                    .getName());
        }

        // Equal owner and user passwords are rejected; both null passes because the check needs a
        // non-null owner password.
        if (this.ownerpassword != null && this.ownerpassword.equals(this.userpassword)) {
            throw new HtmlToPdfInvalidPasswordException();
        }

        // Any password or permission requires an encryption other than "None"; a permissions
        // attribute that passed setPermissions is non-null, so giving one without encryption
        // always fails here.
        if (this.encryption.equalsIgnoreCase("None") && (this.userpassword != null || this.ownerpassword != null || this.permissions != null)) {
            throw new HtmlToPdfMissingEncryptionAttribute();
        }

        // Without overwrite, an existing destination fails now, before any conversion effort is
        // spent.
        if (this.destination != null && !isOverwrite()) {
            if (fileExists(destination)) {
                throw new HtmlToPdfFileExistsException(destination);
            }
        }

        if (this.conformance != null) {
            if(this.conformance.isEmpty()) {
            	throw new HtmlToPdfInvalidConformanceException(this.conformance);
            } else {
	        	List<String> validConformanceVals = getValidConformanceValues();
	        	if( ! validConformanceVals.contains(conformance)) {
	        		throw new HtmlToPdfInvalidConformanceException(this.conformance);
				}
			}
        }

        // Must precede validateMargins, which reads the page layout and margin objects that
        // setupSizeMargins fills.
        setupSizeMargins();
        setupWatermark();

        // Creates the DocumentScope under the "CFHTMLTOPDF" key only if absent, so later lookups
        // under that key in the same context find a single shared scope.
        DocumentScope docScope = (DocumentScope) this.fContext.hiddenScope.get("CFHTMLTOPDF");
        if (docScope == null) {
            docScope = new DocumentScope();
            this.fContext.hiddenScope.put("CFHTMLTOPDF", docScope);
        }

        // Validate the margins provided against page size
        try {
            PDFgRequestUtil.validateMargins(this.pagelayout, this.margin);
        } catch (HtmlToPdfMargin.InvalidMarginException i){
            throw new HtmlToPdfInvalidMarginSizeException(i);
        }
        return EVAL_BODY_BUFFERED;
    }

    /**
     * Chooses the page to render: a temp HTML file when given, otherwise sourceFile as a file URL,
     * otherwise srcUrl with a base URL. An absolute file can only be converted by a local service
     * manager.
     */
    private DocumentSettingsWebkit populatePDFSettingsObj(String htmlFileName, boolean isLocal) {

        if (hasAbsoluteFile && !isLocal) {
            throw new UnsupportedFileConversionException();
        }
        DocumentSettingsWebkit pdfSettings = new DocumentSettingsWebkit();

        // body content and VFS sources are passed to the service through a temp html file
        if (htmlFileName != null && htmlFileName.length() > 0) {
            // Body content and VFS sources arrive here as a temp file, which PDFgRequestUtil turns
            // into the page and base URLs.
            PDFgRequestUtil.setTempHtmlNBaseURL(request, pdfSettings, htmlFileName, isLocal);
        } else {
            if (sourceFile != null && sourceFile.exists()) {
                if (!isLocal) // conversion from file is allowed only for local ServiceManager
                {
                    CFLogs.SERVER_LOG.error("When webkit implementation is used, local service manager must be enabled to handle absolute file conversion requests.");
                    throw new UnsupportedFileConversionException();
                }
                String absolutePath = sourceFile.getAbsolutePath();
                if (absolutePath != null) {
                    String pageURL = "file:///" + absolutePath;
                    pdfSettings.setPageURL(pageURL);
                }
            } else if (this.srcUrl != null) {
                pdfSettings.setPageURL(this.srcUrl.toString());
                try {
                    String baseURLForPDFg = getBaseURLForPDFg(isLocal);
                    // A trailing slash is added so relative links resolve inside the base
                    // directory, e.g. "/var/www/app" becomes "/var/www/app/"; a null base is left
                    // null.
                    if (baseURLForPDFg != null && !baseURLForPDFg.endsWith("/")) {
                        baseURLForPDFg = baseURLForPDFg + "/";
                    }
                    pdfSettings.setBaseURL(baseURLForPDFg);
                } catch (MalformedURLException e) {
                    CFLogs.SERVER_LOG.error(e);
                }
            }
        }
        // Runs after both URLs are set because it rewrites them for a remote manager.
        adjustHostName(isLocal, pdfSettings);
        pdfSettings.setOverwrite(this.overwrite);
        pdfSettings.setPageLayout(pagelayout);
        if (addWaterMark)
            pdfSettings.setAddDevWatermark(true);
        pdfSettings.setHeader(this.header);
        pdfSettings.setFooter(this.footer);
        return pdfSettings;
    }

    private void adjustHostName(boolean isLocal, DocumentSettingsWebkit pdfSettings) {
        // A remote service manager cannot reach this server as localhost, so use the local host address instead
        if ( !isLocal ) {
            try {
                // process pageURL
                String pageURL = pdfSettings.getPageURL();
                if ( pageURL != null && pageURL.length() > 0 ) {
                    String lowerCasePageURL = pageURL.toLowerCase();
                    if (lowerCasePageURL.contains("localhost") ) {
                        pageURL = pageURL.replace("localhost", InetAddress.getLocalHost().getHostAddress());
                    } else if (lowerCasePageURL.contains("127.0.0.1")){
                        pageURL = pageURL.replace("127.0.0.1", InetAddress.getLocalHost().getHostAddress());
                    }
                    pdfSettings.setPageURL(pageURL);
                }

                // process baseURL
                String baseURL = pdfSettings.getBaseURL();
                if ( baseURL != null && baseURL.length() > 0 ) {
                    String lowerCaseBaseURL = baseURL.toLowerCase();
                    if (lowerCaseBaseURL.contains("localhost") ) {
                        baseURL = baseURL.replace("localhost", InetAddress.getLocalHost().getHostAddress());
                    } else if (lowerCaseBaseURL.contains("127.0.0.1")){
                        baseURL = baseURL.replace("127.0.0.1", InetAddress.getLocalHost().getHostAddress());
                    }
                    pdfSettings.setBaseURL(baseURL);
                }
            } catch ( UnknownHostException e ) {
                CFLogs.SERVER_LOG.error(e);
            }
        }
    }


    /**
     * Returns null for http or https sources so the service uses its default base. Absolute files
     * use the base template path. Other sources use the page's translated path or its request URL
     * as reduced by ResolvePage.prepareUrl.
     */
    public String getBaseURLForPDFg(boolean isLocal) throws MalformedURLException {
        String baseurl = null;
        if ((srcUrl != null) &&  (srcUrl.toString().startsWith("http:") || srcUrl.toString().startsWith("https:"))){   // will use pdfg's default base
            return baseurl;
        }
        if (hasAbsoluteFile) {
            return Utils.getBaseTemplatePath(pageContext);
        }
        if (request instanceof DummyHttpServletRequest) {
            baseurl = request.getPathTranslated();
        } else {
            baseurl = request.getRequestURL().toString();
            ResolvePage rp = new ResolvePage();
            baseurl = rp.prepareUrl(baseurl);
        }
        return baseurl;
    }

    /**
     * Converts centimetre values to inches in place, so it must run once per tag use; a second
     * call would divide again. For CUSTOM, a width of 10 cm and a height of 4 cm become about 3.94
     * and 1.57 inches, and the height fails the 2-inch minimum. The margin object and page layout
     * are filled last.
     */
    private void setupSizeMargins() {
        boolean bInch = unit.equalsIgnoreCase("in");
        if (this.pagetype.equalsIgnoreCase("CUSTOM")) {
            // A zero dimension means CUSTOM was chosen without pagewidth or pageheight.
            if (pageheight == 0 || pagewidth == 0) {
                throw new HtmlToPdfMissingPageSizeException();
            }
            if (!bInch) {
                pageheight = pageheight / 2.54;
                pagewidth = pagewidth / 2.54;
            }
            if (pageheight < 2) {
                throw new HtmlToPdfInvalidPageSizeException("" + pageheight);
            }
            if (pagewidth < 2) {
                throw new HtmlToPdfInvalidPageSizeException("" + pagewidth);
            }
            pagelayout.setPageheight(pageheight);
            pagelayout.setPagewidth(pagewidth);
        }
        if (!bInch) {
            if (margintop != -1) {
                margintop /= 2.54;
            }
            if (marginbottom != -1) {
                marginbottom /= 2.54;
            }
            if (marginleft != -1) {
                marginleft /= 2.54;
            }
            if (marginright != -1) {
                marginright /= 2.54;
            }
        }

        margin.setTop(margintop);
        margin.setBottom(marginbottom);
        margin.setLeft(marginleft);
        margin.setRight(marginright);
        pagelayout.setMargin(margin);
    }

    /**
     * Fills byteOut from the service response; service errors propagate so the caller can retry or
     * re-register.
     */
    private void processPDFgRequest(PDFgServiceManager serviceManager, String conversionXml) {
        CFLogs.SERVER_LOG.debug("Converting PDF using service manager " + serviceManager.getURL() + " . Request URL was " + request.getRequestURL().toString());
        byteOut = HttpPDFRequestHandler.requestPDFGeneration(serviceManager, conversionXml);
    }

    private void setupWatermark() {
        if ( ServiceFactory.getLicenseService().isDeveloper()) {
            addWaterMark = true;
        }
    }

    /**
     * Runs the existence check inside doPrivileged when a security manager is installed, so the
     * check uses this code's permissions rather than those of the calling page code.
     */
    private boolean fileExists(final String filename){
        if(System.getSecurityManager() == null) {
            return VFSFileFactory.getFileObject(filename).exists();
        }
        Boolean bExists = (Boolean)AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run()
                    {
                        return VFSFileFactory.getFileObject(filename).exists();
                    }
                }
        );
        return bExists;
    }

    /**
     * Same privileged pattern as fileExists, used by the static watermark setup.
     */
    private static File getWaterMarkImage() {
        if(System.getSecurityManager() == null) {
            return ServiceFactory.getDocumentService().getWmimageFileWithChecksum();
        }
        File waterMarkImageFile = (File)AccessController.doPrivileged(
                    new PrivilegedAction()
                    {
                        public Object run()
                        {
                            return ServiceFactory.getDocumentService().getWmimageFileWithChecksum();
                        }
                    }
        );
        return waterMarkImageFile;
    }

    /**
     * Captures the body once: the text is trimmed and the buffer cleared, and SKIP_BODY prevents
     * another pass. Whitespace-only bodies become "" and count as no content.
     */
    public int doAfterBody() throws HtmlToPdfTagException {
        if (bodyContent != null) {
            content = bodyContent.getString()
                    .trim();
            bodyContent.clearBody();
        }
        return SKIP_BODY;
    }

    /**
     * Body content wins over a source attribute; with neither, EmptyBodyException is thrown. That
     * check runs after the permit is taken, so the finally block still releases it.
     */
    private void convertToPDF() {
        boolean hasContent = (content != null && content.length()>0);
        try {

        // the standard edition converts one document at a time
        if (ServiceFactory.getLicenseService()
                .isStandard()) {
            if (!bSingleThreadInUse) {
                taskwaiter.acquire();
                bSingleThreadInUse = true;
            }
        }
        if (hasContent == false){
            if(srcUrl == null && sourceFile == null){
                throw new EmptyBodyException();
            }
        }
        handlePDFgConversionRequest(hasContent);
        } finally {
        if (bSingleThreadInUse) {
                taskwaiter.release();
                bSingleThreadInUse = false;
            }
        }
    }

    /**
     * Builds the string settings sent next to the settings object. Header and footer entries
     * beyond the present flag are added only when their content, fetched with getContent(1, 1),
     * contains an HTML tag. A failure in either block is logged and the other keys are still
     * added.
     */
    private HashMap<String, String> addOtherConfigSettings(DocumentSettingsWebkit settingsObj) throws Exception{
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put(LANGUAGE, getLanguage());
        settings.put(PAGETYPE, getPagetype());
        settings.put(UNIT, getUnit());
        settings.put(CONFORMANCE, getConformance());
        settings.put(CFLICENSE, ServiceFactory.getLicenseService().getEdition());
        boolean isHtmlPresent = false;
        try{
            HeaderFooterObject header = settingsObj.getHeader();
            settings.put(HEADER,Boolean.toString(header != null));
            // Only the header sends a top margin and only the footer a bottom margin.
            if(header != null && header.getContentProvider() != null){
                String headerContent = header.getContentProvider().getContent(1, 1).trim();
                if(isHtmlContentPresent(headerContent)){
                    isHtmlPresent = true;
                    settings.put(HEADER_CONTENT, headerContent);
                    settings.put(HEADER_ALIGN, header.getAlign());
                    settings.put(HEADER_NUMBERFORMAT, header.getNumberFormat());
                    settings.put(HEADER_LEFTMARGIN, Double.toString(header.getLeftMargin()));
                    settings.put(HEADER_RIGHTMARGIN, Double.toString(header.getRightMargin()));
                    settings.put(HEADER_TOPMARGIN, Double.toString(header.getTopMargin()));
                    settings.put(HEADER_OPACITY, Integer.toString(header.getOpacity()));
                }
            }
        }
        catch (Throwable th) {
            CFLogs.SERVER_LOG.error("Error in fetching the content of Header");
        }
        try{
            HeaderFooterObject footer = settingsObj.getFooter();
            settings.put(FOOTER,Boolean.toString(footer != null));
            if(footer != null && footer.getContentProvider() != null){
                String footerContent = footer.getContentProvider().getContent(1, 1).trim();
                if(isHtmlContentPresent(footerContent)){
                    isHtmlPresent = true;
                    settings.put(FOOTER_CONTENT, footerContent);
                    settings.put(FOOTER_ALIGN, footer.getAlign());
                    settings.put(FOOTER_NUMBERFORMAT, footer.getNumberFormat());
                    settings.put(FOOTER_LEFTMARGIN, Double.toString(footer.getLeftMargin()));
                    settings.put(FOOTER_RIGHTMARGIN, Double.toString(footer.getRightMargin()));
                    settings.put(FOOTER_BOTTOMMARGIN, Double.toString(footer.getBottomMargin()));
                    settings.put(FOOTER_OPACITY, Integer.toString(footer.getOpacity()));
                }
            }
        }
        catch (Throwable th) {
            CFLogs.SERVER_LOG.error("Error in fetching the content of Footer");
        }
        // True if either header or footer held HTML; the pdfReactor path uses this to decide
        // whether post-processing is needed.
        settings.put(HEADER_FOOTER_HTML_PRESENT,Boolean.toString(isHtmlPresent));
        return settings;
    }

    /**
     * Uses find, so a tag anywhere counts: "<b>Page</b>" is true, and plain "Page 1" is false.
     */
    private boolean isHtmlContentPresent(String headerFooterContent){
        Pattern pattern = Pattern.compile(HTML_PATTERN);
        Matcher matcher = pattern.matcher(headerFooterContent);
        return matcher.find();
    }

    /**
     * Writes body content, or a VFS source, to a temp file, builds the request, sends it, then
     * post-processes the bytes. The temp file is deleted in finally on every path. Runtime
     * exceptions pass through unchanged, while checked ones are wrapped in HtmlToPdfTagException.
     */
    private void handlePDFgConversionRequest(boolean hasContent) {
        String htmlFileName = null;
        if (hasContent) {
            // A title element is appended after the body content before it is written to the temp
            // file.
            content = content + "\n<title>PDF</title>";
            // use the page encoding for the temp file, falling back to the default charset
            String encoding = null;
            if (pageContext instanceof NeoPageContext) {
                encoding = ((NeoPageContext) pageContext).getPageEncoding();
            }
            if (encoding == null) {
                encoding = HtmlToPdfConstants.DEFAULT_CHARSET;
            }
            htmlFileName = PDFgRequestUtil.writeContentToTempFile(content, encoding);
        } else if (sourceFile != null) {
            String absolutePath = sourceFile.getAbsolutePath();
            // Only VFS files are copied into a temp file; ordinary local files are passed by file
            // URL in populatePDFSettingsObj.
            if (VFSFileFactory.checkIfVFile(absolutePath)) // then get/read it (via VFS)
            {
                byte[] contentData = FileUtils.readBinaryFile(absolutePath);
                htmlFileName = PDFgRequestUtil.writeContentToTempFile(contentData, null);
            }
        }
        boolean needLocal = false;
        if (hasAbsoluteFile) {
            needLocal = true;
        }
        try {

            PDFgServiceManager serviceManager = PDFgServiceManagerHelper.getInstance()
                    .getPDFgServiceManager(needLocal);
            // The manager's own isLocal value is used, since a request for a non-local manager is
            // not shown to prevent a local one being returned.
            DocumentSettingsWebkit settingsObj = populatePDFSettingsObj(htmlFileName,serviceManager.isLocal());
            HashMap<String,String> otherPdfSettings = addOtherConfigSettings(settingsObj);
            String conversionXml = PDFgServiceRequestCreator.buildConvertPDFRequest(settingsObj,otherPdfSettings,serviceManager.getEngine());

            try {
                processPDFgRequest(serviceManager, conversionXml);
            } catch (PDFgErrorHandler.ServiceManagerRetryException e) {
                // The retry and re-register paths each try once more; a failure there ends the
                // conversion with a service manager exception.
                handleRetryError(needLocal, conversionXml);
            } catch (PDFgErrorHandler.ServiceManagerReRegisterException e) {
                handleReRegisterError(needLocal, serviceManager, conversionXml);
            }
            // For the pdfReactor engine post-processing may be skipped; every other engine always
            // goes through the PDF service.
            if(serviceManager.getEngine().equalsIgnoreCase("pdfReactor")){
                applyExtraAttributesUsingPDFModule(settingsObj, Boolean.parseBoolean(otherPdfSettings.get(HEADER_FOOTER_HTML_PRESENT)));
            }else{
                applyExtraAttributesForWebkit(settingsObj);
            }
        } catch(Exception e){
            CFLogs.SERVER_LOG.error(e.getMessage());
            throw e instanceof RuntimeException ? (RuntimeException) e : new HtmlToPdfTagException(e);
        } finally {
            if (htmlFileName != null)
                PDFgRequestUtil.deleteTempHtmlFile(htmlFileName);
        }
    }

    /**
     * Skips post-processing only when the header or footer carried HTML and no encryption,
     * password or permission was requested.
     */
    private void applyExtraAttributesUsingPDFModule(DocumentSettingsWebkit settingsObj, boolean isHtmlPresentInHeaderFooter) {
        boolean usePDFModuleForExtraAttributes = !isHtmlPresentInHeaderFooter || !this.encryption.equalsIgnoreCase("None") || this.ownerpassword != null ||
                this.userpassword != null || this.permissions !=null;
        if(usePDFModuleForExtraAttributes) {
            applyExtraAttributesForWebkit(settingsObj);
        }
    }

    /**
     * If the service returned no bytes, falls back to reading the destination file; if that also
     * yields nothing, generation has failed. With no PDF service available, the bytes are left as
     * the service returned them.
     */
    private void applyExtraAttributesForWebkit(DocumentSettingsWebkit settingsObj) {
        if (byteOut == null) {
            getByteOut();
        }
        if (byteOut == null) {
            throw new PDFGenerationException();
        }
        PDFService pdfService = ServiceFactory.getPDFService();
        if(pdfService != null) {
            pdfService.applyExtraAttributesForWebkit(settingsObj,byteOut,addWaterMark,this.encryption,this.ownerpassword,
                    this.permissions, this.userpassword,waterMarkImageObj,encryptionSet, pagelayout, waterMarkImageObjOrig, getLanguage());
        }
    }

    /**
     * Looks up a manager again, which may differ from the one that failed, and tries once; any
     * failure is wrapped with that manager's URL.
     */
    private void handleRetryError(boolean needLocal, String conversionXml) {
        PDFgServiceManager serviceManager = PDFgServiceManagerHelper.getInstance()
                .getPDFgServiceManager(needLocal);

        try {
            processPDFgRequest(serviceManager, conversionXml);
        } catch (Exception ei) {
            throw new PDFgErrorHandler.ServiceManagerConversionException(ei, serviceManager.getURL());
        }
    }

    /**
     * Re-registers the failing manager and retries once; an existing conversion exception is
     * rethrown as is so it is not wrapped twice.
     */
    private void handleReRegisterError(boolean needLocal, PDFgServiceManager serviceManager, String conversionXml) {
        serviceManager = PDFgServiceManagerHelper.getInstance()
                .reRegisterServiceManager(needLocal, serviceManager);
        try {
            processPDFgRequest(serviceManager, conversionXml);

        } catch (PDFgErrorHandler.ServiceManagerConversionException se) {
            throw se;
        } catch (Exception ei) {
            throw new PDFgErrorHandler.ServiceManagerConversionException(ei, serviceManager.getURL());
        }
    }

    /**
     * Sends the PDF to the destination file, also to the name attribute if given, or to the HTTP
     * response when neither is set. Nothing is written when byteOut is null.
     */
    public int doEndTag() throws HtmlToPdfTagException {
        convertToPDF();
        runGcIfRequired();
        OutputStream os = null;
        if (byteOut != null) {
            if (destination != null) {
                try {
                    os = getFileOutputStream(destination);
                    createDoc(os, byteOut);
                } catch (Throwable e) {
                    throw new HtmlToPdfTagException(e);
                } finally {
                    if (os != null) {
                        close(os);
                    }
                }
                if (this.name != null) {
                    // toByteArray still works here although createDoc closed byteOut, because
                    // closing a ByteArrayOutputStream has no effect.
                    pageContext.setAttribute(name, byteOut.toByteArray());
                }
            } else {
                try {
                    if (this.name == null) {
                        HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
                        res.setHeader("Expires", "0");
                        res.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
                        res.setHeader("Pragma", "public");
                        Object o = res;
                        // Unwraps include-response wrappers so the content type and bytes go to
                        // the underlying response.
                        while (o instanceof JspWriterIncludeResponse) {
                            o = ((JspWriterIncludeResponse) o).getResponse();
                        }
                        // Clears any page output already buffered and turns off flushing, so the
                        // response holds only the PDF bytes.
                        if (out instanceof CFOutput) {
                            ((CFOutput) out).clearAll();
                        }
                        if (pageContext instanceof NeoPageContext) {
                            ((NeoPageContext) pageContext).setFlushOutput(false);
                        }

                        if (saveAsName != null) {
                            res.setHeader("Content-disposition", "inline; filename=" + saveAsName);
                        }
                        ((ServletResponse) o).setContentType("application/pdf");
                        os = ((ServletResponse) o).getOutputStream();
                        createDoc(os, byteOut);
                        os.flush();
                        onTagEnd();
                        // Ends page processing after streaming so no page output follows the PDF;
                        // onTagEnd is called first because the call at the end of this method is
                        // never reached on this path.
                        throw new AbortException();
                    }
                    pageContext.setAttribute(name, byteOut.toByteArray());

                } catch (IOException e) {
                }
            }
        }
        onTagEnd();
        return EVAL_PAGE;
    }

    private OutputStream getFileOutputStream(String destination) throws FileNotFoundException {
        return VFSFileFactory.getOutputStream(destination);
    }

    /**
     * Runs only when the system property coldfusion.forcegc is "true". A background thread calls
     * gc when the heap's reserved total exceeds 200 × 1048576 = 209,715,200 bytes.
     */
    private void runGcIfRequired() {
        String rungc = System.getProperty("coldfusion.forcegc", "false");
        if (rungc.equals("true")) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    Runtime runtime = Runtime.getRuntime();
                    if (runtime.totalMemory() > (200 * 1048576)) // 200MB
                    {
                        runtime.gc();
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Sets Content-Length only when streaming to the response, since a file destination has no
     * response body to describe.
     */
    private void createDoc(OutputStream os, ByteArrayOutputStream result) throws IOException {
        try {
            int size = result.size();
            if (this.destination == null) {
                response.setContentLength(size);
            }
            result.writeTo(os);
        } finally {
            close(byteOut);
        }
    }

    /**
     * Close failures are reported as tag warnings instead of failing the request.
     */
    private void close(OutputStream os) {
        try {
            if (os != null) {
                os.close();
            }
        } catch (Throwable e) {
            warning(e.getMessage());
        }
    }

    /**
     * Reads the destination file into byteOut. A missing file raises a conversion exception that
     * the catch only logs, leaving byteOut null, so the caller then throws PDFGenerationException.
     */
    private void getByteOut() {
        BufferedInputStream bis = null;
        InputStream fis = null;
        try {
            File file = null;
            if (this.destination != null) {
                file = new File(this.destination);
            }

            if (file != null && file.exists()) {
                fis = VFSFileFactory.getInputStream(file);
                bis = new BufferedInputStream(fis);
                byteOut = new ByteArrayOutputStream();
                byte[] buffer = new byte[bis.available()];
                bis.read(buffer);
                byteOut.write(buffer);
            } else {
                throw new PDFgErrorHandler.ServiceManagerConversionException(" PDF file not found.");
            }
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
        } finally {
            try {
                if (byteOut != null) {
                    byteOut.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                // not important
            }
        }

    }

    /**
     * Runs cleanup before the superclass release so a pooled instance does not keep attribute
     * values from its last use.
     */
    public void release() {
        cleanup();
        super.release();
    }

    /**
     * Resets attribute fields and per-use state to their defaults and clears the page layout. The
     * margin object is not replaced here; setupSizeMargins overwrites its four sides on the next
     * use.
     */
    private void cleanup() {
        saveAsName = null;
        source = null;
        destination = null;
        overwrite = false;
        name = null;
        language = "English";
        encryption = "None";
        ownerpassword = null;
        userpassword = null;
        permissions = null;
        pagetype = "LETTER";
        pagewidth = -1;
        pageheight = -1;
        orientation = "Portrait";
        margintop = -1;
        marginbottom = -1;
        marginleft = -1;
        marginright = -1;
        unit = "in";
        conformance = null;
        content = null;
        byteOut = null;
        bSingleThreadInUse = false;
        srcUrl = null;
        sourceFile = null;
        baseurl = null;
        addWaterMark = false;
        hasAbsoluteFile = false;
        bHaveHF = false;
        header = null;
        footer = null;

        pagelayout.clean();
    }

    /**
     * Also reached when the tag body or conversion throws, so per-use state is reset on error
     * paths too.
     */
    public void doFinally() {
        cleanup();
    }

    public static class HtmlToPdfInvalidPageTypeException extends ApplicationException {
        private static final long serialVersionUID = 1;
        public String pagetype;

        public HtmlToPdfInvalidPageTypeException(String pagetype) {
            this.pagetype = pagetype;
        }
    }

    /**
     * Carries the full permissions string as given to setPermissions.
     */
    public class HtmlToPdfInvalidEncryptionPermission extends ApplicationException {
        private static final long serialVersionUID = 1;
        public String permission = "";

        public HtmlToPdfInvalidEncryptionPermission(String permission) {
            this.permission = permission;
        }
    }

    public class HtmlToPdfInvalidUnitException extends ApplicationException {
        private static final long serialVersionUID = 1;
        public String unit = "";
        public final String inchunit = "in";
        public final String cmunit = "cm";

        public HtmlToPdfInvalidUnitException(String unit) {
            this.unit = unit;
        }
    }

    public class HtmlToPdfInvalidMarginSizeException extends ApplicationException {
        private static final long serialVersionUID = 1;
        private String marginsize;
        private String pagesize;

        /**
         * Copies the margin size and page size from the layout exception so error handling can
         * report both values.
         */
        public HtmlToPdfInvalidMarginSizeException(HtmlToPdfMargin.InvalidMarginException i) {
            super(i);
            marginsize = i.getMarginsize();
            pagesize = i.getPagesize();
        }

        public String getMarginsize() {
            return marginsize;
        }

        public String getPagesize() {
            return pagesize;
        }
    }

    public class HtmlToPdfInvalidOrientationException extends ApplicationException {
        private static final long serialVersionUID = 1;
        public String orientation = "";
        public final String landscapeorientation = "Landscape";
        public final String portraitorientation = "Portrait";

        public HtmlToPdfInvalidOrientationException(String orientation) {
            this.orientation = orientation;
        }
    }

    public class HtmlToPdfInvalidParentTagException extends ApplicationException {
        private static final long serialVersionUID = 1;
        public String parentTag = "";

        public HtmlToPdfInvalidParentTagException(String parentTag) {
            this.parentTag = parentTag;
        }
    }

    public class HtmlToPdfInvalidSrcException extends ApplicationException {
        private static final long serialVersionUID = 1;
        public String src;

        public HtmlToPdfInvalidSrcException(String src) {
            this.src = src;
        }
    }

    public class HtmlToPdfInvalidConformanceException extends ApplicationException {
        private static final long serialVersionUID = 1;
        public String conformance;

        public HtmlToPdfInvalidConformanceException(String conformance) {
            this.conformance = conformance;
        }
    }

    public class HtmlToPdfInvalidPageSizeException extends ApplicationException {
        private static final long serialVersionUID = 1;
        public String size = "";

        public HtmlToPdfInvalidPageSizeException(String size) {
            this.size = size;
        }
    }

    public class HtmlToPdfFileExistsException extends ApplicationException {
        private static final long serialVersionUID = 1;
        public String filename = "";

        public HtmlToPdfFileExistsException(String filename) {
            this.filename = filename;
        }
    }

    public static class HtmlToPdfInvalidPasswordException extends ApplicationException {
        private static final long serialVersionUID = 1;
    }

    public class HtmlToPdfMissingPageSizeException extends ApplicationException {
        private static final long serialVersionUID = 1;
    }

    public class HtmlToPdfMissingEncryptionAttribute extends ApplicationException {
        private static final long serialVersionUID = 1;
    }
    
    public static class UnsupportedFileConversionException extends ApplicationException {
        private static final long serialVersionUID = 1;

    }
    
    public static class PDFGenerationException extends ApplicationException {
        private static final long serialVersionUID = 1;
    }

    public static class EmptyBodyException extends ApplicationException {

        private static final long serialVersionUID = 1;

    }

    /**
     * Wraps any throwable from conversion or file output; the constructor is package-private, so
     * code outside this package cannot create one directly.
     */
    public class HtmlToPdfTagException extends ApplicationException {
        private static final long serialVersionUID = 1;

        HtmlToPdfTagException(Throwable ex) {
            super(ex);
        }
    }

}

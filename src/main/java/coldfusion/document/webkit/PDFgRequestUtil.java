/*
 * Prepares HTML for PDF conversion by writing it to randomly named files in a temp folder. It then
 * points the document settings at that file, either through a URL the embedded server can serve or
 * through a file URL for local rendering. The static initializer reads the server's protocol, port
 * and host once and decides whether page URLs use a fixed host or the machine's own address, found
 * on each call. The path CFPDFServiceFileServlet/_cf_pdf is both the subfolder of the temp cache
 * directory and the URL path, so a name returned by the writer can be passed unchanged to
 * setTempHtmlNBaseURL and deleteTempHtmlFile.
 */
package coldfusion.document.webkit;

import coldfusion.document.webkit.core.DocumentSettingsWebkit;
import coldfusion.document.webkit.core.HtmlToPdfMargin;
import coldfusion.document.webkit.core.HtmlToPdfPageLayout;
import coldfusion.log.CFLogs;
import coldfusion.pdfg.jetty.PDFGServer;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.ResolvePage;
import coldfusion.tools.IPUtils;
import coldfusion.vfs.VFSFileFactory;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class PDFgRequestUtil {

	public static final int PIXEL_CONVERT_VALUE = 72;
	private static final String _CF_PDF = "_cf_pdf";
	public static final String SLASH = "/";
	private static final String COLON_SLASH_SLASH = "://";
	private static final String COLON = ":";
	public static final String FILE_URL = "file:///";
	public static final String SERVLETPATH = "CFPDFServiceFileServlet";
	public static final String TEMP_WEBKIT_FOLDER = SERVLETPATH + SLASH + _CF_PDF;
	public static final String PDFFILE = "PDFFILE_";
	public static final String HTML = ".html";

	/**
	 * These defaults replace a margin of -1, which validateMargins treats as unset.
	 */
	private static final int PDFG_DEFAULT_MARGIN_TOP = 0;
	private static final int PDFG_DEFAULT_MARGIN_BOTTOM = 0;
	private static final int PDFG_DEFAULT_MARGIN_LEFT = 0;
	private static final int PDFG_DEFAULT_MARGIN_RIGHT = 0;
	/**
	 * Only one URL form is filled: JETTY_URL when a fixed host is known, otherwise the prefix and
	 * suffix placed around a host chosen on each call.
	 */
	private static String JETTY_URL;
	private static String JETTY_PROTOCOL_PREFIX ;
	private static String JETTY_TEMPFOLDER_URL ;
	private static final String LOCAL_FILE_URL_PREFIX;
	private static String jettyProtocol = null;
	private static int jettyPort = 0;
	private static String jettyIPAddress;
	private static boolean useAnyNetworkAddress = false;

	private static Random r = new SecureRandom();

	static {
		PDFGServer instance = null;
		try{
			// With a security manager in place, the server lookup runs inside doPrivileged.
			if (System.getSecurityManager() == null){
				instance = PDFGServer.getInstance();
			}
			else{
				instance = AccessController.doPrivileged(new PrivilegedAction<PDFGServer>(){
					@Override
					public PDFGServer run() {
						return PDFGServer.getInstance();
					}
				});
			}
		}
		catch(Exception e){
			CFLogs.SERVER_LOG.error("Unable to get an instance of Monitoring server" , e);
		}

		jettyProtocol = instance.getProtocol();
		jettyPort = instance.getPort();

		String ipAddress = instance.getHost();

		// A blank or unbound host means any network address; a local host name leaves both the
		// flag and the fixed address unset, which makes non-local page URLs fail later; any other
		// host becomes the fixed address.
		if (ipAddress != null && ipAddress.trim().length() > 0) {
			ipAddress = ipAddress.trim();
			if (IPUtils.isUnboundedAddress(ipAddress)) {
				useAnyNetworkAddress = true;
			} else if (!IPUtils.isLocalHost(ipAddress)) {
				jettyIPAddress = ipAddress;
			}
		} else {
			useAnyNetworkAddress = true;
		}

		// The URL is the protocol and ://, then the host, a colon and the port, then the servlet
		// folder path with a slash on each side.
		if(jettyIPAddress != null){
			JETTY_URL = jettyProtocol 			+	COLON_SLASH_SLASH 
					+ jettyIPAddress 	+   	COLON 
					+ jettyPort 				+ 	SLASH + TEMP_WEBKIT_FOLDER +SLASH;
			JETTY_PROTOCOL_PREFIX = null;
			JETTY_TEMPFOLDER_URL = null;
		}else{
			JETTY_PROTOCOL_PREFIX = jettyProtocol + COLON_SLASH_SLASH;
			JETTY_TEMPFOLDER_URL = COLON + jettyPort + SLASH + TEMP_WEBKIT_FOLDER + SLASH;
			JETTY_URL = null;

		}

		// Built with the platform file separator, so it names the folder the writer creates under
		// the temp cache directory.
		LOCAL_FILE_URL_PREFIX = FILE_URL + ServiceFactory.getRuntimeService().getTempCacheDirectory() 
				+ File.separator + TEMP_WEBKIT_FOLDER + File.separator;
	}

	
	/**
	 * Writes the text as a single index.html entry, encoded with the platform default charset.
	 */
	@SuppressWarnings("unused")
	public static void writeToZipFile(String content,String zipFilePath)
			throws FileNotFoundException, IOException {
		File f = new File(zipFilePath);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		ZipEntry e = new ZipEntry("index.html");
		out.putNextEntry(e);

		byte[] data = content.getBytes();
		out.write(data, 0, data.length);
		out.closeEntry();
		out.close();
	}

	/**
	 * Returns only the file name, not its path, or null when writing fails; under a security
	 * manager a NullPointerException during the write also gives null.
	 */
	public static String writeContentToTempFile(final Object content, final String encoding) {
		if (System.getSecurityManager() == null) {
			return _writeContentToTempFile(content, encoding);
		}
		else {
			try {
				return (String) AccessController.doPrivileged(
						new PrivilegedAction() {
							public Object run() {
								return _writeContentToTempFile(content, encoding);
							}
						});
			}
			catch(NullPointerException e){
				return null;
			}
		}
	}

	private static String _writeContentToTempFile(Object content, String encoding) {
		String htmlFileName = null;
		File tempDir = new File(ServiceFactory.getRuntimeService().getTempCacheDirectory(), TEMP_WEBKIT_FOLDER);
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}
		
		// Names are PDFFILE_, a random int that may be negative, and .html; on a clash one more
		// name is drawn with 1 appended, and that name is not checked again.
		htmlFileName = PDFFILE + r.nextInt() + HTML;
		File htmlFile = new File(tempDir , htmlFileName);
		if(htmlFile.exists()){
			htmlFileName = PDFFILE + r.nextInt() + "1" + HTML;
			htmlFile = new File(tempDir , htmlFileName);
		}

		BufferedWriter htmlout = null;
		OutputStream fos = null;
		try {
			htmlFile.createNewFile();
			// Bytes are written unchanged through the VFS stream, and strings use the given
			// encoding or the platform default when it is null or empty; any other content type
			// leaves an empty file whose name is still returned.
			if(content instanceof byte[]) {
				fos = VFSFileFactory.getOutputStream(htmlFile);
				fos.write( (byte[])content, 0, ((byte[])content).length);
			} else if(content instanceof String) {
				if (encoding != null && !encoding.equals("")){
					fos = new FileOutputStream(htmlFile);
					htmlout = new BufferedWriter(new OutputStreamWriter(fos, encoding));
				}else{
					htmlout = new BufferedWriter(new FileWriter(htmlFile));
				}
				htmlout.write((String)content);
			}
		} catch(IOException e) {
			htmlFileName = null;
		} finally {
			// Each close is guarded on its own, so a failure in one still lets the other run.
			try {
				if (htmlout != null)
					htmlout.close();
			} catch(Exception e1) {}

			try {
				if (fos != null)
					fos.close();
			} catch(Exception e1) {}
		}

		return htmlFileName;
	}

	public static void deleteTempHtmlFile(final String htmlFileName) {
		if (System.getSecurityManager() == null) {
			_deleteTempHtmlFile(htmlFileName);
		} else {
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					_deleteTempHtmlFile(htmlFileName);
					return null;
				}
			});
		}
	}

	private static void _deleteTempHtmlFile(String htmlFileName) {
		// Resolves the name in the same folder the writer used; a missing file is ignored.
		String dir = ServiceFactory.getRuntimeService().getTempCacheDirectory() + File.separator + TEMP_WEBKIT_FOLDER;
		File f = new File(dir , htmlFileName);
		if (f != null && f.exists()) {
			f.delete();
		}
	}
	
	public static void setTempHtmlNBaseURL(HttpServletRequest request, DocumentSettingsWebkit pdfSettings, String htmlFileName)
	{
		setTempHtmlNBaseURL(request, pdfSettings, htmlFileName, false);
	}

	/**
	 * The base URL is the request URL after ResolvePage.prepareUrl, with a trailing slash added
	 * when missing; a null result is passed on as it is.
	 */
	public static void setTempHtmlNBaseURL(HttpServletRequest request, DocumentSettingsWebkit pdfSettings, String htmlFileName, 
				boolean isLocal) {
		String baseurl = request.getRequestURL().toString();
		ResolvePage rp = new ResolvePage(); 
		baseurl = rp.prepareUrl(baseurl);
		if (baseurl != null && !baseurl.endsWith(SLASH)) {
			baseurl = baseurl + SLASH;
		}
		pdfSettings.setBaseURL(baseurl);

		setPageURL(pdfSettings, htmlFileName, isLocal);
	}

	/**
	 * Local rendering uses a file URL, a fixed host uses JETTY_URL, and otherwise the machine's
	 * address is looked up on each call.
	 */
	private static void setPageURL(DocumentSettingsWebkit pdfSettings, String htmlFileName, boolean isLocal) {
		if (isLocal) {						
			pdfSettings.setPageURL(LOCAL_FILE_URL_PREFIX+htmlFileName);
		} else if(jettyIPAddress != null){
			pdfSettings.setPageURL(JETTY_URL + htmlFileName);
		}else{			
			// This branch is reached only with no fixed host, so it throws exactly when the
			// configured host was a local host name.
			if (!useAnyNetworkAddress && jettyIPAddress == null) {
				throw new PdfgRunningonLocalhostException();
			}

			String ipAddress = null;
			try {
				ipAddress = InetAddress.getLocalHost().getHostAddress();
			} catch(UnknownHostException e) {}
			// A loopback or unknown local address is replaced by IPUtils.getValidLocalAddress, and
			// the call fails if that finds none.
			if (ipAddress == null || IPUtils.isLocalHost(ipAddress)) {
				ipAddress = IPUtils.getValidLocalAddress();
				if (ipAddress == null) {
					throw new PdfgUndeterminedIPAddressException();
				}
			}

			pdfSettings.setPageURL(JETTY_PROTOCOL_PREFIX + ipAddress + JETTY_TEMPFOLDER_URL + htmlFileName);
		}
	}
	
	/**
	 * A margin of -1 counts as 0, and opposite margins may together equal the page size but not
	 * exceed it; a height of 11 with top and bottom of 6 each fails, since 12 > 11.
	 */
	public static void validateMargins(HtmlToPdfPageLayout pageLayout, HtmlToPdfMargin pageMargin) {
		double pheight = pageLayout.getPageheight();
		double pwidth  = pageLayout.getPagewidth();
		double dTop    = pageMargin.getTop() == -1    ? PDFG_DEFAULT_MARGIN_TOP : pageMargin.getTop();
		double dBottom = pageMargin.getBottom() == -1 ? PDFG_DEFAULT_MARGIN_BOTTOM : pageMargin.getBottom();
		double dLeft   = pageMargin.getLeft() == -1   ? PDFG_DEFAULT_MARGIN_LEFT : pageMargin.getLeft();
		double dRight  = pageMargin.getRight() == -1  ? PDFG_DEFAULT_MARGIN_RIGHT : pageMargin.getRight();
		if (dTop + dBottom > pheight) {
			throw new HtmlToPdfMargin.InvalidMarginException("margintop="+dTop+", marginbottom="+dBottom, "pageheight="+pheight);
		}
		if (dLeft + dRight > pwidth) {
			throw new HtmlToPdfMargin.InvalidMarginException("marginleft="+dLeft+", marginright="+dRight, "pagewidth="+pwidth);
		}
	}

	/**
	 * Thrown by setPageURL when no usable local address can be found.
	 */
	public static class PdfgUndeterminedIPAddressException extends ApplicationException {

		private static final long serialVersionUID = 1L;

	}

	/**
	 * Thrown by setPageURL for non-local URLs when the server host is a local host name.
	 */
	public static class PdfgRunningonLocalhostException extends ApplicationException {

		private static final long serialVersionUID = 1L;

	}
}

/*
 * Stand-in for the PDF service manager server (PDFgServlet): the separate server that registers
 * ColdFusion servers and renders HTML to PDF for them. It serves /PDFgServlet/ with Undertow and
 * renders with jsoup and openhtmltopdf; PDFBox adds the Developer edition's watermark.
 */
package coldfusion.standin;

import coldfusion.document.webkit.PDFgCryptoUtils;
import coldfusion.monitor.jetty.xml.JettyXmlHandler;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.BlockingHandler;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.server.handlers.form.FormParserFactory;
import io.undertow.util.Headers;
import io.undertow.util.Methods;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

public final class PDFServiceManagerStandIn {
	private final Map<String, Long> sessions = Collections.synchronizedMap(new HashMap<>());
	private final SecureRandom random = new SecureRandom();
	private Undertow server;

	public static PDFServiceManagerStandIn start(String host, int port) {
		PDFServiceManagerStandIn standIn = new PDFServiceManagerStandIn();
		standIn.server = Undertow.builder()
				.addHttpListener(port, host)
				.setHandler(Handlers.path().addPrefixPath("/PDFgServlet", new BlockingHandler(standIn::handle)))
				.build();
		standIn.server.start();
		return standIn;
	}

	public void stop() {
		server.stop();
	}

	// args: rootFolder [host [port]]; runs until killed
	public static void main(String[] args) {
		String host = args.length > 1 ? args[1] : "127.0.0.1";
		int port = args.length > 2 ? Integer.parseInt(args[2])
				: JettyXmlHandler.getInstance(new File(args[0], "jetty/etc/jetty.xml")).getPortValue();
		// the Developer watermark is the root folder's lib/watermark.png
		System.setProperty("coldfusion.rootDir", new File(args[0]).getAbsolutePath());
		start(host, port);
		System.out.println("PDF service manager stand-in at http://" + host + ":" + port + "/PDFgServlet/");
	}

	private void handle(HttpServerExchange exchange) throws Exception {
		FormDataParser parser = FormParserFactory.builder().build().createParser(exchange);
		FormData form = parser == null ? new FormData(0) : parser.parseBlocking();
		boolean verify = exchange.getRequestMethod().equals(Methods.GET) && exchange.getRelativePath().endsWith("/verify");
		String action = verify ? "verify" : value(form, "action");
		String serverId = value(form, "serverid");
		int status = 200;
		String reason = "OK";
		byte[] body = new byte[0];
		String failure = "";
		try {
			switch (String.valueOf(action)) {
			case "verify":
				break;
			case "register":
				long sessionId = random.nextLong();
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
						.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(value(form, "publickey")))));
				body = cipher.doFinal(ByteBuffer.allocate(8).putLong(sessionId).array());
				sessions.put(serverId, sessionId);
				break;
			case "unregister":
				sessions.remove(serverId);
				break;
			case "convert":
				Long session = sessions.get(serverId);
				String request = value(form, "conversionrequest");
				if (session == null) {
					status = 403;
					reason = "NO_REGISTER_ENTRY";
				} else if (!canRead(value(form, "authtoken"), session)) {
					status = 403;
					reason = "SERVER_AUTH_FAILED";
				} else if (request == null || request.isEmpty()) {
					status = 400;
					reason = "NO_CONVERSIONDATA";
				} else {
					body = convert(request, value(form, "engine"));
					exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/pdf");
				}
				break;
			default:
				status = 400;
				reason = "UNSUPPORTED_ACTION";
			}
		} catch (Exception e) {
			status = 500;
			reason = "convert".equals(action) ? "ERROR_PDF_CONVERSION" : "Internal Server Error";
			failure = " (" + e + ")";
		}
		System.out.println(action + " " + serverId + " -> " + status + " " + reason + failure);
		exchange.setStatusCode(status);
		exchange.setReasonPhrase(reason);
		exchange.getOutputStream().write(body);
	}

	private static String value(FormData form, String name) {
		FormData.FormValue value = form.getFirst(name);
		return value == null ? null : value.getValue();
	}

	// the client sends a random long encrypted with the session id
	private static boolean canRead(String authToken, long sessionId) {
		try {
			Long.parseLong(PDFgCryptoUtils.decrypt(authToken, String.valueOf(sessionId)));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static byte[] convert(String request, String engine) throws Exception {
		Map<String, String> settings = new HashMap<>();
		for (Element setting : Jsoup.parse(request, "", Parser.xmlParser()).select("Setting")) {
			settings.put(setting.attr("name"), setting.attr("value"));
		}
		String source = settings.get("SourceURL");
		String base = settings.getOrDefault("BaseURL", source);
		Document doc;
		if (source.startsWith("file:")) {
			try (InputStream in = new URL(source).openStream()) {
				doc = Jsoup.parse(in, null, base);
			}
		} else {
			doc = Jsoup.connect(source).get();
		}

		String unit = "pdfReactor".equalsIgnoreCase(engine) ? "in" : "pt";
		StringBuilder css = new StringBuilder("@page {");
		if (settings.containsKey("PageWidth") && settings.containsKey("PageHeight")) {
			css.append(" size: ").append(settings.get("PageWidth")).append(unit).append(' ')
					.append(settings.get("PageHeight")).append(unit).append(';');
		}
		for (String side : new String[] { "Top", "Bottom", "Left", "Right" }) {
			if (settings.containsKey("Margin" + side)) {
				css.append(" margin-").append(side.toLowerCase()).append(": ").append(settings.get("Margin" + side)).append(unit).append(';');
			}
		}
		css.append(" @top-center { content: element(cfheader) } @bottom-center { content: element(cffooter) } }");
		// a title in the body is not shown, as in a browser
		css.append(" title { display: none }");
		doc.head().appendElement("style").text(css.toString());
		addRunning(doc, settings.get("Header_Content"), "cfheader", settings.get("Header_NumberFormat"));
		addRunning(doc, settings.get("Footer_Content"), "cffooter", settings.get("Footer_NumberFormat"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PdfRendererBuilder().withW3cDocument(new W3CDom().fromJsoup(doc), base).toStream(out).run();
		return Boolean.parseBoolean(settings.get("AddDeveloperWatermark")) ? withWatermark(out.toByteArray()) : out.toByteArray();
	}

	// a running element is placed before the content so that it shows from the first page on;
	// the page number tokens that the tag leaves in it are counted per page in its number format
	private static void addRunning(Document doc, String base64Html, String name, String numberFormat) {
		if (base64Html != null) {
			String style = "LOWERCASEROMAN".equalsIgnoreCase(numberFormat) ? "lower-roman"
					: "UPPERCASEROMAN".equalsIgnoreCase(numberFormat) ? "upper-roman" : "decimal";
			doc.head().appendElement("style").text("." + name + "-page::after { content: counter(page, " + style + ") } ."
					+ name + "-pages::after { content: counter(pages, " + style + ") }");
			doc.body().prependElement("div").attr("style", "position: running(" + name + ")")
					.html(new String(Base64.getDecoder().decode(base64Html), StandardCharsets.UTF_8)
							.replaceAll("_LASTPAGENUMBER|_TOTALPAGECOUNT", "<span class=\"" + name + "-pages\"></span>")
							.replaceAll("_PAGENUMBER|_CURRENTPAGENUMBER", "<span class=\"" + name + "-page\"></span>"));
		}
	}

	// the Developer edition's watermark image over each whole page
	private static byte[] withWatermark(byte[] pdf) throws Exception {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			PDImageXObject image = PDImageXObject.createFromFile(
					new File(System.getProperty("coldfusion.rootDir"), "lib/watermark.png").getPath(), doc);
			for (PDPage page : doc.getPages()) {
				PDRectangle box = page.getCropBox();
				try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
					cs.drawImage(image, box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight());
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}
}

package coldfusion.standin;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * A copy of the project's cfusion/ folder in a temporary folder, made the server's root.
 * The servers it configures get free ports: the local service manager's is serviceManagerPort.
 */
public final class TestRoot {
	public static int serviceManagerPort;

	private TestRoot() {
	}

	/**
	 * Port 0 makes the system pick an unused port. The socket closes before the number is
	 * returned, so the port is free for a server to bind, though only as of that moment.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static Path create() throws IOException {
		Path source = Paths.get("cfusion").toAbsolutePath();
		Path root = Files.createTempDirectory("cfusion");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// For the source folder itself the relative path is empty and resolves to root,
				// which already exists.
				String relative = source.relativize(file).toString();
				// what the server writes at run time is left behind
				if (relative.matches("(tmp|felix-cache)(/.*)?|.*\\.pdf|lib/neo-document\\.xml|lib/htmltopdf\\.properties")) {
					continue;
				}
				// Files.walk visits a folder before its contents, so every parent directory exists
				// before a file is copied into it.
				Path target = root.resolve(relative);
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		System.setProperty("coldfusion.rootDir", root.toString());
		serviceManagerPort = freePort();
		Path smJetty = root.resolve("jetty/etc/jetty.xml");
		Files.writeString(smJetty, Files.readString(smJetty).replace("default=\"8995\"", "default=\"" + serviceManagerPort + "\""));
		System.setProperty("jetty.port", String.valueOf(freePort()));
		System.setProperty("coldfusion.port", String.valueOf(freePort()));
		return root;
	}

	// writes the page into the web root and fetches it from the server
	public static HttpResponse<byte[]> runPage(Path root, ColdFusionStandIn coldfusion, String page, String cfml) throws Exception {
		Files.writeString(root.resolve("wwwroot").resolve(page), cfml);
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
				+ coldfusion.getPort() + "/" + page)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	// the text of one page (1-based) of the PDF
	public static String pageText(PDDocument doc, int page) throws IOException {
		PDFTextStripper stripper = new PDFTextStripper();
		stripper.setStartPage(page);
		stripper.setEndPage(page);
		return stripper.getText(doc);
	}
}

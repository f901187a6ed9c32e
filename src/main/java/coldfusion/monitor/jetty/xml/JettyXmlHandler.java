/*
 * Reads a Jetty XML configuration file to find the port of its first connector and whether any
 * element sets up SSL. The synchronized factory caches one handler per absolute file path, but
 * getPortValue and getProtocol parse the file afresh on each call, so edits to it show on the next
 * call. A parse failure is logged and turns into the fallbacks 0 and "http".
 */
package coldfusion.monitor.jetty.xml;

import coldfusion.log.CFLogs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the connector settings of a Jetty XML file
 */
public class JettyXmlHandler {

	/**
	 * Keyed by absolute path, so two File objects naming the same file share one handler; only
	 * touched inside the synchronized getInstance.
	 */
	private static final Map<String, JettyXmlHandler> instances = new HashMap<String, JettyXmlHandler>();

	private final File jettyFile;

	private JettyXmlHandler(File jettyFile) {
		this.jettyFile = jettyFile;
	}

	public static synchronized JettyXmlHandler getInstance(File jettyFile) {
		String key = jettyFile.getAbsolutePath();
		JettyXmlHandler handler = instances.get(key);
		if (handler == null) {
			handler = new JettyXmlHandler(jettyFile);
			instances.put(key, handler);
		}
		return handler;
	}

	/**
	 * the port of the first connector; a SystemProperty gives the property's value, else its default;
	 * a Property gives its default, as no properties are passed to Jetty
	 */
	public int getPortValue() {
		Element connector = getFirstConnector();
		if (connector != null) {
			NodeList sets = connector.getElementsByTagName("Set");
			for (int i = 0; i < sets.getLength(); i++) {
				Element set = (Element) sets.item(i);
				// Only the first Set named port, in any case, counts; getElementsByTagName also
				// finds Set elements nested deeper inside the connector.
				if (set.getAttribute("name").equalsIgnoreCase("port")) {
					NodeList props = set.getElementsByTagName("SystemProperty");
					if (props.getLength() > 0) {
						Element prop = (Element) props.item(0);
						// With the system property unset the default attribute is used: for
						// default="5500" and no jetty.port property this returns 5500; a missing
						// or non-numeric value throws NumberFormatException.
						return Integer.parseInt(System.getProperty(prop.getAttribute("name"), prop.getAttribute("default")).trim());
					}
					props = set.getElementsByTagName("Property");
					if (props.getLength() > 0) {
						return Integer.parseInt(((Element) props.item(0)).getAttribute("default").trim());
					}
					return Integer.parseInt(set.getTextContent().trim());
				}
			}
		}
		return 0;
	}

	/**
	 * "https" when the file configures SSL, else "http"
	 */
	public String getProtocol() {
		Document doc = parse();
		if (doc != null) {
			NodeList list = doc.getElementsByTagName("New");
			for (int i = 0; i < list.getLength(); i++) {
				// Unlike the connector match this test is case-sensitive and looks at every New
				// element, not only connectors.
				if (((Element) list.item(i)).getAttribute("class").contains("Ssl")) {
					return "https";
				}
			}
		}
		return "http";
	}

	private Element getFirstConnector() {
		Document doc = parse();
		if (doc != null) {
			NodeList list = doc.getElementsByTagName("New");
			for (int i = 0; i < list.getLength(); i++) {
				Element element = (Element) list.item(i);
				// Lower-casing first means a class ending in Connector or connector both qualify.
				if (element.getAttribute("class").toLowerCase().endsWith("connector")) {
					return element;
				}
			}
		}
		return null;
	}

	private Document parse() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External DTDs are not loaded and entity references are not expanded; any exception
			// here, an unsupported feature included, is caught below.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(jettyFile);
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
			return null;
		}
	}
}

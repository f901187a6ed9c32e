/*
 * Stand-in for the ColdFusion server's ResolvePage: resolving a URL against a page's URL.
 */
package coldfusion.tagext.net;

import java.net.URI;

public class ResolvePage {

	// the URL's folder, ending with a slash
	public String prepareUrl(String url) {
		int query = url.indexOf('?');
		if (query >= 0) {
			url = url.substring(0, query);
		}
		return url.substring(0, url.lastIndexOf('/') + 1);
	}

	// scheme://host:port of the URL
	public String baseUrl(String url) {
		URI uri = URI.create(url);
		return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
	}

	// an absolute src as it is, "/x" under the context, anything else under the parent
	public String resolveUrl(String src, String parentUrl, String contextUrl) {
		if (src.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
			return src;
		}
		if (src.startsWith("/")) {
			return contextUrl + src;
		}
		return parentUrl.endsWith("/") ? parentUrl + src : parentUrl + "/" + src;
	}
}

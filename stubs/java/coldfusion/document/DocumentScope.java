/*
 * Stand-in for the ColdFusion server's DocumentScope: the cfhtmltopdf scope of a page
 * (CURRENTPAGENUMBER, TOTALPAGECOUNT).
 */
package coldfusion.document;

import java.util.HashMap;

public class DocumentScope extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}

/*
 * Stand-in for the ColdFusion server's GenericTagPermission: the permission to use a tag.
 */
package coldfusion.tagext;

import java.security.BasicPermission;

public class GenericTagPermission extends BasicPermission {
	private static final long serialVersionUID = 1L;

	public GenericTagPermission(String tagName) {
		super(tagName);
	}
}

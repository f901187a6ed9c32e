/*
 * Stand-in for the ColdFusion server's ChildTag: a tag that lives inside a parent tag.
 */
package coldfusion.tagext;

public abstract class ChildTag extends GenericTag {
	private static final long serialVersionUID = 1L;

	protected final Class<?> parentClass;

	protected ChildTag(Class<?> parentClass) {
		this.parentClass = parentClass;
	}
}

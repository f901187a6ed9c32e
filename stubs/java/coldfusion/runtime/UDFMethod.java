/*
 * Stand-in for the ColdFusion server's UDFMethod: a function of a page, which writes its
 * output to the page's current writer.
 */
package coldfusion.runtime;

public abstract class UDFMethod {

	public abstract Object invoke(CFPage page, Object[] args) throws Throwable;
}

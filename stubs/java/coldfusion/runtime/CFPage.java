/*
 * Stand-in for the ColdFusion server's CFPage: a running page with its functions.
 */
package coldfusion.runtime;

import java.util.HashMap;
import java.util.Map;

public class CFPage {
	public NeoPageContext pageContext;
	private final Map<String, UDFMethod> functions = new HashMap<String, UDFMethod>();

	public CFPage(NeoPageContext pageContext) {
		this.pageContext = pageContext;
	}

	public void defineFunction(String name, UDFMethod method) {
		functions.put(name.toUpperCase(), method);
	}

	public Object _get(String name) {
		Object function = functions.get(name.toUpperCase());
		return function != null ? function : pageContext.getVariableScope().get(name);
	}

	public static Object _invokeUDF(UDFMethod method, String name, CFPage page, Object[] args) throws Throwable {
		if (method == null) {
			throw new UndefinedFunctionException(name);
		}
		return method.invoke(page, args);
	}

	public static class UndefinedFunctionException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String name;

		public UndefinedFunctionException(String name) {
			this.name = name;
		}
	}
}

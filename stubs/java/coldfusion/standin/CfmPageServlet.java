/*
 * Stand-in for the ColdFusion server's CFML engine, for the two tags of this project only: it
 * runs a .cfm page the way the CFML compiler's output does for literal HTML, #name# output of
 * page variables (and #cfhtmltopdf.key# of the tag's document scope), <cfhtmltopdf> and
 * <cfhtmltopdfitem>, driving each tag through the JSP tag lifecycle. A header or footer body
 * becomes a function of the page. Nothing else of CFML is known here.
 */
package coldfusion.standin;

import coldfusion.document.DocumentScope;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;
import coldfusion.tagext.FunctionGeneratorTag;
import coldfusion.tagext.htmltopdf.HtmlToPdfItemTag;
import coldfusion.tagext.htmltopdf.HtmlToPdfTag;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.tagext.BodyContent;
import jakarta.servlet.jsp.tagext.BodyTag;
import jakarta.servlet.jsp.tagext.IterationTag;
import jakarta.servlet.jsp.tagext.Tag;
import jakarta.servlet.jsp.tagext.TryCatchFinally;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CfmPageServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final Pattern TAG = Pattern.compile(
			"<(/?)(cfhtmltopdfitem|cfhtmltopdf)\\b((?:[^>\"']|\"[^\"]*\"|'[^']*')*?)(/?)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
	private static final Pattern OUTPUT = Pattern.compile("##|#([A-Za-z_][\\w.]*)#");

	/** a piece of the page: literal text, or a tag with its attributes and body */
	private static final class Node {
		final String text;
		final String tagName;
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		final List<Node> body = new ArrayList<Node>();

		Node(String text, String tagName) {
			this.text = text;
			this.tagName = tagName;
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		File file = new File(getServletContext().getRealPath(request.getServletPath()));
		if (!file.isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		List<Node> page = parse(Files.readString(file.toPath(), StandardCharsets.UTF_8));
		response.setContentType("text/html;charset=UTF-8");
		CFOutput out = new CFOutput(response, 64 * 1024);
		NeoPageContext pageContext = new NeoPageContext(request, response, getServletContext(), new FusionContext(), out);
		pageContext.setPageEncoding("UTF-8");
		pageContext.setPage(new CFPage(pageContext));
		try {
			run(page, pageContext, null);
		} catch (AbortException e) {
			// the page ends here
		} catch (Throwable t) {
			if (response.isCommitted()) {
				throw new IOException(t);
			}
			out.clearAll();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			out.write("<html><body><h1>Error</h1><p>" + escape(t instanceof ApplicationException
					? t.getMessage() : String.valueOf(t)) + "</p></body></html>");
		}
		if (pageContext.isFlushOutput()) {
			out.flush();
		}
	}

	private static List<Node> parse(String source) {
		List<Node> root = new ArrayList<Node>();
		List<Node> open = new ArrayList<Node>();
		List<Node> current = root;
		Matcher m = TAG.matcher(source);
		int last = 0;
		while (m.find()) {
			if (m.start() > last) {
				current.add(new Node(source.substring(last, m.start()), null));
			}
			last = m.end();
			String name = m.group(2).toLowerCase();
			if (m.group(1).length() > 0) {
				// closing tag: back to the parent's body
				open.remove(open.size() - 1);
				current = open.isEmpty() ? root : open.get(open.size() - 1).body;
				continue;
			}
			Node tag = new Node(null, name);
			Matcher a = ATTRIBUTE.matcher(m.group(3));
			while (a.find()) {
				tag.attributes.put(a.group(1), a.group(2) != null ? a.group(2) : a.group(3));
			}
			current.add(tag);
			if (m.group(4).isEmpty()) {
				open.add(tag);
				current = tag.body;
			}
		}
		if (last < source.length()) {
			current.add(new Node(source.substring(last), null));
		}
		return root;
	}

	private static void run(List<Node> nodes, NeoPageContext pageContext, Tag parent) throws Throwable {
		for (Node node : nodes) {
			if (node.tagName == null) {
				// Every piece of literal text is evaluated for #name#, as if the whole page were
				// inside cfoutput, whereas ColdFusion writes pound signs outside cfoutput as they
				// stand.
				pageContext.getOut().write(evaluate(node.text, pageContext));
			} else {
				runTag(node, pageContext, parent);
			}
		}
	}

	private static void runTag(Node node, NeoPageContext pageContext, Tag parent) throws Throwable {
		BodyTag tag = node.tagName.equals("cfhtmltopdf") ? new HtmlToPdfTag() : new HtmlToPdfItemTag();
		tag.setPageContext(pageContext);
		tag.setParent(parent);
		boolean pushed = false;
		try {
			for (Map.Entry<String, String> attribute : node.attributes.entrySet()) {
				setAttribute(tag, attribute.getKey(), evaluate(attribute.getValue(), pageContext));
			}
			if (tag instanceof FunctionGeneratorTag && !node.body.isEmpty()) {
				// the body is a function of the page, which writes its text when called
				String function = "_cfhtmltopdfitem" + System.identityHashCode(node);
				((CFPage) pageContext.getPage()).defineFunction(function, new UDFMethod() {
					public Object invoke(CFPage page, Object[] args) throws Throwable {
						run(node.body, page.pageContext, null);
						return null;
					}
				});
				((FunctionGeneratorTag) tag).setFunctionName(function);
			}
			int result = tag.doStartTag();
			if (result != Tag.SKIP_BODY) {
				if (result == BodyTag.EVAL_BODY_BUFFERED) {
					BodyContent body = pageContext.pushBody();
					pushed = true;
					tag.setBodyContent(body);
					tag.doInitBody();
				}
				do {
					if (!(tag instanceof FunctionGeneratorTag)) {
						run(node.body, pageContext, tag);
					}
				} while (tag.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
			}
			if (pushed) {
				pushed = false;
				pageContext.popBody();
			}
			if (tag.doEndTag() == Tag.SKIP_PAGE) {
				throw new AbortException();
			}
		} catch (Throwable t) {
			if (pushed) {
				pageContext.popBody();
			}
			((TryCatchFinally) tag).doCatch(t);
		} finally {
			((TryCatchFinally) tag).doFinally();
			tag.release();
		}
	}

	// calls the attribute's setter with the setter's type
	private static void setAttribute(Tag tag, String name, String value) throws Throwable {
		for (Method method : tag.getClass().getMethods()) {
			if (method.getName().equalsIgnoreCase("set" + name) && method.getParameterCount() == 1) {
				Class<?> type = method.getParameterTypes()[0];
				Object arg = value;
				if (type == boolean.class) {
					arg = Cast._boolean(value);
				} else if (type == int.class) {
					arg = Cast._int(value);
				} else if (type == double.class) {
					arg = Double.parseDouble(value.trim());
				}
				try {
					method.invoke(tag, arg);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				return;
			}
		}
		throw new InvalidAttributeException(name);
	}

	// #name# gives a page variable, a page scope attribute or a key of the cfhtmltopdf scope; ## gives #
	private static String evaluate(String text, NeoPageContext pageContext) {
		Matcher m = OUTPUT.matcher(text);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			Object value = "#";
			if (name != null) {
				value = lookup(name, pageContext);
				if (value == null) {
					throw new UndefinedVariableException(name);
				}
			}
			m.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(value)));
		}
		m.appendTail(result);
		return result.toString();
	}

	private static Object lookup(String name, NeoPageContext pageContext) {
		if (name.toLowerCase().startsWith("cfhtmltopdf.")) {
			DocumentScope scope = (DocumentScope) pageContext.getFusionContext().hiddenScope.get("CFHTMLTOPDF");
			return scope == null ? null : scope.get(name.substring("cfhtmltopdf.".length()).toUpperCase());
		}
		// Unscoped names are looked up in the variables scope and then in page attributes only,
		// whereas ColdFusion also searches scopes such as url, form, cgi and cookie.
		for (Map.Entry<String, Object> variable : pageContext.getVariableScope().entrySet()) {
			if (variable.getKey().equalsIgnoreCase(name)) {
				return variable.getValue();
			}
		}
		Object attribute = pageContext.getAttribute(name);
		return attribute instanceof byte[] ? new String((byte[]) attribute, StandardCharsets.ISO_8859_1) : attribute;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static class UndefinedVariableException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String name;

		public UndefinedVariableException(String name) {
			this.name = name;
		}
	}

	public static class InvalidAttributeException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String attribute;

		public InvalidAttributeException(String attribute) {
			this.attribute = attribute;
		}
	}
}

/*
 * Serves the server-monitoring web endpoint. Each request first passes a feature check and the
 * monitoring-enabled setting, then is routed by URI prefix. The routes are static monitor files, a
 * cross-domain policy file, an HTML notice, or the message broker servlet for /flex2gateway. The
 * broker servlet is fetched lazily into a static field shared by all instances. The session's
 * servlet context is seeded with the Flex assembler's attributes while it has none. Static files
 * must pass extension checks and a canonical-path check under the monitor directory before they
 * are streamed.
 */
package coldfusion.monitor.jetty.server;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.log.CFLogs;
import coldfusion.monitor.Configuration;
import coldfusion.server.FlexAssemblerService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MonitoringServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null while the Flex assembler service is unavailable, and flex2gateway requests then
	 * get the relaunch message instead of being delegated.
	 */
	private static HttpServlet brokerServletInstance = null;

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        FeatureRouter stateChecker = FeatureRouter.getInstance();
        
        // When the feature is not allowed, the edition error is both logged and returned to the
        // client as an HTML page.
        if(!stateChecker.isFeatureAllowed(EFRConstants.server_monitoring_and_api)){
            String errorMsg = RB.getString(this, "editionErrorMsg");
            CFLogs.MONITOR_LOG.error(errorMsg);
        	handleHtmlResp(response, errorMsg);
            return;
        }
		
        // Disabled monitoring returns with no body and whatever status the container defaults to.
        if (!Configuration.INSTANCE.getMonitorSettings().isMonitoringEnabled()) {
            CFLogs.MONITOR_LOG.info(RB.getString(this, "notallowed"));
            return;
        }

        // The field is only tested for null, so a failed lookup is retried on every later request,
        // logging the first-request message each time.
        if (brokerServletInstance == null) {
            CFLogs.MONITOR_LOG.info(RB.getString(this, "firstReqMsg") + " " + MonitoringServer.getInstance().getPort());
            FlexAssemblerService flexAssemblerService = ServiceFactory.getFlexAssemblerService();
            if (flexAssemblerService != null) {
                brokerServletInstance = flexAssemblerService.getColdFusionMessageBrokerServletInstance();
            }
        }

        // getSession() creates a session if none exists. Attributes are copied only when the
        // context has no attribute names at all, so any single existing attribute skips the whole
        // copy.
        ServletContext context = request.getSession().getServletContext();
        boolean attrPresent = context.getAttributeNames().hasMoreElements();
        if (!attrPresent) {
        	setupContext(context);
        }
        
        String requestURI = request.getRequestURI();
        
        // CFIDE monitor and help prefixes and the cross-domain file go to the file handler,
        // /flex2gateway goes to the broker, and anything else, including a null URI, gets 400.
        if (null != requestURI && (requestURI.startsWith(MonitoringServerSettings.CFIDE_ADMINISTRATOR_MONITOR) || 
        		requestURI.startsWith(MonitoringServerSettings.CFIDE_ADMINISTRATOR_HELP)            || 
        		requestURI.startsWith(MonitoringServerSettings.CROSSDOMAIN_XML)) ) {
        	String servername = request.getServerName();
        	handleCFIDERequests(response, requestURI, request.getQueryString(), servername);
        }
        else if (null != requestURI && requestURI.startsWith("/flex2gateway")) {
           handleFlashRemotingReq(request, response);
        }
        else {
        	response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    	}
    }
	
	private void handleCFIDERequests(HttpServletResponse response, String requestURI, String query, String servername) {
		
		String fileName = requestURI;
		
		if (null == fileName) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		String fileLowerName = fileName.toLowerCase();
		
		// The localised-variables files are matched by lowercase suffix and swapped for a
		// locale-specific resource file, while the later prefix tests use the original case.
		if (fileLowerName.endsWith(MonitoringServerSettings.LOCALISEDVARIABLES_CFM)) {
			fileName = setLocalizationFileName(false, response);
		} 
		else if (fileLowerName.endsWith(MonitoringServerSettings.LOCALISEDVARIABLES_MULTISERVER_CFM)) {
			fileName = setLocalizationFileName(true, response);
		} 
		else if (fileName.startsWith(MonitoringServerSettings.CROSSDOMAIN_XML)) {
			handleCrossDomainReq(response);
			return;
		}
		else if (fileName.startsWith(MonitoringServerSettings.LAUNCH_MONITOR_FILENAME)) {
			fileName = MonitoringServerSettings.LAUNCH_MONITOR_FILENAME + MonitoringServerSettings.HTML;
		}
		else if (fileName.startsWith(MonitoringServerSettings.LAUNCH_MULTIMONITOR_FILENAME)) {
			fileName = MonitoringServerSettings.LAUNCH_MULTIMONITOR_FILENAME + MonitoringServerSettings.HTML;
		}
		else if (!fileName.startsWith(MonitoringServerSettings.CFIDE_ADMINISTRATOR_HELP) && !fileName.equalsIgnoreCase(MonitoringServerSettings.DISPLAYSNAPSHOT_REQ)) {
			if (fileLowerName.endsWith("js") || fileLowerName.endsWith("htm") || fileLowerName.endsWith("html") || fileLowerName.endsWith("crossdomain.xml") || fileLowerName.endsWith("swf")) {
			}
			else {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
		}
		else {
			handleRedirectReq(response, requestURI, query, servername);
			return;
		}
		
		// Real paths are resolved against the broker servlet's context; when the Flex service is
		// absent, a null context is passed.
		FlexAssemblerService flexAssemblerService = ServiceFactory.getFlexAssemblerService();
		ServletContext tempcontext = null;
		if(flexAssemblerService != null){
		tempcontext = flexAssemblerService.getColdFusionMessageBrokerServletInstance().getServletContext();
		}
		String filePath = ServiceFactory.getRuntimeService().getRealPath(tempcontext, fileName);
		
		// A second extension check runs on the resolved path and also accepts any name ending in
		// xml.
		if (filePath.endsWith("js") || filePath.endsWith("htm") || filePath.endsWith("html") || filePath.endsWith("crossdomain.xml") || filePath.endsWith("swf") || filePath.endsWith("xml")) {					
		}
		else {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		String monitorPath = ServiceFactory.getRuntimeService().getRealPath(tempcontext, MonitoringServerSettings.CFIDE_ADMINISTRATOR_MONITOR);
		// Rejects anything whose canonical path falls outside the monitor directory, for example a
		// URI with ../ segments.
		if (!isWithinDirectory(filePath, monitorPath)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		String mimeType = tempcontext.getMimeType(filePath);
		if (null != mimeType) {
			response.setContentType(mimeType);
		}
		sendResponse (response, filePath);
	}
	
	/**
	 * Both paths are canonicalized, and a separator is appended to the directory so that a sibling
	 * such as /monitor2/x does not count as inside /monitor. Null input or a canonicalization
	 * error yields false.
	 */
	private boolean isWithinDirectory(String filePath, String dirPath) {
		if (filePath == null || dirPath == null) {
			return false;
		}
		try {
			String dir = new File(dirPath).getCanonicalPath();
			if (!dir.endsWith(File.separator)) {
				dir = dir + File.separator;
			}
			return new File(filePath).getCanonicalPath().startsWith(dir);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void handleRedirectReq(HttpServletResponse response, String requestURI, String query, String servername) {
		
		String serverurl = "";
		
		if (serverurl.length() > 0) {
			serverurl = checkServerName(servername, serverurl);
			if (query == null) {
				query = "";
			}
			else {
				query = "?" + query;
			}
			String reqURL = serverurl + requestURI + query;
			try {
				response.sendRedirect(reqURL);
			} catch (IOException e) {
				handleError(response,e);
			}
		} else {			
			handleHtmlResp(response, RB.getString(this,"cannotserveMsg"));
		}
	}

	private String checkServerName(String servername, String serverurl) {
		int beginIndex = serverurl.indexOf("//");
		int endIndex = serverurl.lastIndexOf(":");
		if(beginIndex != -1 && endIndex != -1) {
			String host = serverurl.substring(beginIndex+2, endIndex);
			if(servername != null && host != null && !host.equalsIgnoreCase(servername)) {
				serverurl = serverurl.replace(host, servername);
			}
		}
		return serverurl;
	}

	private void handleCrossDomainReq(HttpServletResponse response) {
	
		// The policy file is read from the web root rather than the monitor directory, with a
		// trailing separator added when missing.
		String webroot = ServiceFactory.getRuntimeService().getWebRoot();
		if (!webroot.endsWith(File.separator))
			webroot = webroot + File.separator;

		String fileName = webroot + MonitoringServerSettings.JETTYCROSSDOMAIN_XML;
		response.setContentType("text/xml");
		sendResponse(response, fileName);
	}
	
	private void sendResponse(HttpServletResponse response, String filePath) {
		FileInputStream in = null;
		OutputStream out = null;
		try {
			File file = new File(filePath);
			// Content-Length is set from the file size before copying. The loop copies 1 KB chunks
			// until read returns -1.
			response.setContentLength((int) file.length());
			in = new FileInputStream(file);
			out = response.getOutputStream();
			// Copy the contents of the file to the output stream
			byte[] buf = new byte[1024];
			int count = 0;
			while ((count = in.read(buf)) >= 0) {
				out.write(buf, 0, count);
			}
		} catch (FileNotFoundException e) {
			handleError(response,e);
		}  catch (IOException e) {
			handleError(response,e);
		} finally {
			try {
			if (in != null) {
				in.close ();
			}
			if (out != null) {
				out.close ();
			}
			} catch(IOException ex) {
			
			}
		}
	}

	/**
	 * Logs the exception and writes its message as the response body, after any bytes already
	 * sent.
	 */
	private void handleError(HttpServletResponse response, Exception e) {
		try {
			CFLogs.MONITOR_LOG.error(e);
			response.getWriter().println(e.getMessage());
		} catch (IOException e1) {
			//no-op do not know what to do
		}
	}

	private void handleFlashRemotingReq(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// Hands the whole request and response to the broker servlet unchanged.
		if (brokerServletInstance != null) {
			brokerServletInstance.service(request, response);
		}
		else {
			handleHtmlResp(response, RB.getString(this, "relaunchMsg"));
		}
	}

	private void handleHtmlResp(HttpServletResponse response, String string) {
		String resp = MonitoringServerSettings.HTML_RESP_STARTSTR + string + RB.getString(this, "copyrightMsg") + MonitoringServerSettings.HTML_RESP_ENDSTR;
		response.setContentType("text/html");
		response.setContentLength(resp.length());
		try {
			response.getWriter().print(resp);
		} catch (IOException e) {
			CFLogs.MONITOR_LOG.error(e);
		}
	}
	
	private String setLocalizationFileName(boolean isMultiServer, HttpServletResponse response) {
		
		String fileName;
		// Only a display language equal to "english" (case-insensitive) picks the English
		// resources; every other language picks the Japanese ones. The text/xml type set below can
		// be overridden by the MIME lookup before the file is sent.
		String locale = response.getLocale().getDisplayLanguage();
		if (locale.equalsIgnoreCase("english")) {
			if (isMultiServer) {
				fileName = MonitoringServerSettings.EN_MULTISERVER_RESOURCE_FILE;
			} else {
				fileName = MonitoringServerSettings.EN_RESOURCE_FILE;
			}
		} else {
			if (isMultiServer) {
				fileName = MonitoringServerSettings.JA_MULTISERVER_RESOURCE_FILE;
			} else {
				fileName = MonitoringServerSettings.JA_RESOURCE_FILE;
			}
		}
		response.setContentType("text/xml");
		return fileName;
	}
	
	private void setupContext(ServletContext context) {
		
		FlexAssemblerService flexAssemblerService = ServiceFactory.getFlexAssemblerService();
		if(flexAssemblerService != null) {
			// Copies every entry of the Flex assembler's attribute map into the context. Without
			// the service, the context stays empty and the copy is attempted again on the next
			// request.
			Map<String, Object> contextAttrs = flexAssemblerService.getContextAttributes();
	        Set<String> attrNames = contextAttrs.keySet();
	        for (String attrName : attrNames) {
	            context.setAttribute(attrName, contextAttrs.get(attrName));
	        }
	    }
    }
}

/*
 * Holds string constants the monitoring code uses for file names, administrator URL paths and HTML
 * response fragments; MonitoringServer uses JETTY_XML to find its configuration in the runtime lib
 * directory.
 */
package coldfusion.monitor.jetty.server;

public class MonitoringServerSettings 
{
	public static final String HTML = ".html";
	public static final String JETTY_XML = "jetty.xml";
	/**
	 * CROSSDOMAIN_XML carries a leading slash while JETTYCROSSDOMAIN_XML is the bare file name.
	 */
	public static final String CROSSDOMAIN_XML = "/crossdomain.xml";
	public static final String JETTYCROSSDOMAIN_XML = "crossdomain.xml";
	public static final String CFIDE_ADMINISTRATOR_HELP ="/CFIDE/administrator/help";
	public static final String DISPLAYSNAPSHOT_REQ 
								= "/CFIDE/administrator/monitor/display_snapshot.cfm";
	public static final String CFIDE_ADMINISTRATOR_MONITOR
								= "/CFIDE/administrator/monitor";
	public static final String SLASH = "/"; 	
	
	/**
	 * Built by concatenation, so EN_RESOURCE_FILE is
	 * /CFIDE/administrator/monitor/smresource_en.xml; the Japanese variants use the jp suffix.
	 */
	public static final String EN_RESOURCE_FILE = 
			CFIDE_ADMINISTRATOR_MONITOR+"/smresource_en.xml";
	public static final String JA_RESOURCE_FILE = 
			CFIDE_ADMINISTRATOR_MONITOR+"/smresource_jp.xml";
	
	public static final String EN_MULTISERVER_RESOURCE_FILE = 
			CFIDE_ADMINISTRATOR_MONITOR+"/multiserver_resource_en.xml";
	public static final String JA_MULTISERVER_RESOURCE_FILE = 
			CFIDE_ADMINISTRATOR_MONITOR+"/multiserver_resource_jp.xml";
	
	public static final String LOCALISEDVARIABLES_MULTISERVER_CFM = "localisedvariables-multiserver.cfm";
	public static final String LOCALISEDVARIABLES_CFM = "localisedvariables.cfm";
	
	public static final String LAUNCH_MONITOR_FILENAME = CFIDE_ADMINISTRATOR_MONITOR+"/launch-monitor";
	public static final String LAUNCH_MULTIMONITOR_FILENAME = CFIDE_ADMINISTRATOR_MONITOR+"/launch-multiservermonitor";
	
	public static final String TRUE = "true";

	/**
	 * START, then a message, then END gives a full page showing the message in bold after two line
	 * breaks.
	 */
	public static final String HTML_RESP_STARTSTR = "<html><body><br/><br/> <b>";
	public static final String HTML_RESP_ENDSTR = "</b></body></html>";	 
}

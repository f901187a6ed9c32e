/*
 * Manages the document-generation service: it loads a serialized config file holding up to four
 * ConfigMaps (user fonts, local office settings, remote office settings and PDFg service
 * managers), registers fonts, and keeps the service-manager registry in PDFgServiceManagerHelper
 * in step with the persisted service-manager map. start() runs the font, key-pair and manager
 * setup on a background thread, and waitForInitialization() blocks callers until that thread sets
 * the initialized flag. The add, edit, enable, disable, remove and verify methods change the
 * helper's registry first and then write the manager's serialized form into
 * pdfgServiceManagersConfig under its name. The embedded Jetty server behind PDFGServer is started
 * when a remote manager is added, loaded enabled or enabled, and stopped once no remote manager in
 * the config is enabled. The background setup reads the maps that load() fills, so load() has to
 * have run before it.
 */
package coldfusion.pdfg.jetty;

import coldfusion.document.JPedalFontRegistry;
import coldfusion.document.webkit.PDFgServiceManager;
import coldfusion.document.webkit.PDFgServiceManagerHelper;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.osgi.services.PDFService;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ConfigMap;
import coldfusion.server.PDFGService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.tagext.htmltopdf.HtmlToPdfTag;
import coldfusion.util.IPAddressUtils;
import coldfusion.util.RB;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as both the PDFGService used through ServiceFactory and the listener of
 * pdfgServiceManagersConfig, so edits to that map come back to this instance.
 */
public class PDFGServiceImpl extends ServiceBase implements PDFGService {
	/**
	 * Set once from the local host lookup in the constructors; if the lookup fails it becomes an
	 * empty string and hostName stays null.
	 */
	private String serverIPAddress;
	private String hostName;
	private Logger logger = CFLogs.SERVER_LOG;
	private static final String JETTY_READ_ERROR = "jettyReadError";
	/**
	 * Path of the Jetty config relative to the runtime root directory; updateDefaultPDFGPort
	 * appends it to getRootDir().
	 */
	private static final String JETTYXML_PATHPART = File.separator + "jetty" + File.separator + "etc" + File.separator + "jetty.xml";
	/**
	 * The file that load() deserializes and every store overload serializes to; the second
	 * constructor also makes it the watched file.
	 */
	private File config_file = null;
	private File wmimagefile = null;
	private ConfigMap fontConfigMap = null;
    private ConfigMap userFontConfigMap = null;
    private ConfigMap localOpenOfficeConfig = null;
    private ConfigMap remoteOpenOfficeConfig = null;
    private ConfigMap pdfgServiceManagersConfig = null;
	/**
	 * Static, so the font directories are shared by every instance; the bundled font directory is
	 * added during initialization and passed to the PDF service as the system font list.
	 */
	private static Set systemFontDirs = new HashSet();
    /**
     * Static set of user font directories, or file paths cut at the first comma, collected by
     * registerUserFonts and pruned of paths that no longer exist before the PDF service receives
     * them.
     */
    private static Set<String> userFontDirs = new HashSet<>();
	/**
	 * Guarded by this object's monitor; it turns true exactly once, at the end of
	 * initializePDFGService, even when setup failed.
	 */
	private boolean initialized = false;
	private PDFgServiceManagerHelper pdfgHelper = PDFgServiceManagerHelper.getInstance();
	
	/**
	 * Used when no config or watermark file is known, so file watching is not turned on here.
	 */
	public PDFGServiceImpl() {
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			 this.serverIPAddress = localHost.getHostAddress();
			 this.hostName = localHost.getHostName();
		} catch (UnknownHostException e) {
			logger.warn("PDFG Service: Unable to determine server IP address.", e);
			this.serverIPAddress = "";
		}
	}
	
	/**
	 * Same host lookup as the no-arg constructor, plus base-class watching of the config file.
	 */
	public PDFGServiceImpl(File config_file, File wmimagefile) {
		this.config_file = config_file;
		this.wmimagefile = wmimagefile;
		
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			 this.serverIPAddress = localHost.getHostAddress();
			 this.hostName = localHost.getHostName();
		} catch (UnknownHostException e) {
			logger.warn("PDFG Service: Unable to determine server IP address.", e);
			this.serverIPAddress = "";
		}
		
		setEnableWatch(true);
		setWatchFile(this.config_file);
	}
	
	/**
	 * The JPedal font registry is set up only on a Mac and only on the first load; everything else
	 * runs on a new thread, so start() returns before fonts and managers are ready.
	 */
	public void start() throws ServiceException {
		super.start();
		
		if (isFirstLoad() && SystemInfo.isMac()) {
			JPedalFontRegistry.init();
		}
        
        // initialize the pdfg service and its service managers in the background
        new Thread() {
        	public void run() {
        		initializePDFGService();
        	}
        }.start();
	}
	
	/**
	 * Steps run in a fixed order: fonts, key pair, loading managers, attaching the listener, the
	 * platform check and the watermark image. A failure in the font block is logged and the later
	 * steps still run. Any other Throwable ends the remaining steps, but initialized is still set
	 * so waiters are released.
	 */
	private void initializePDFGService() { 
        try {
            
            try {
                
                String sCFFontDir = ServiceFactory.getRuntimeService().
                getRootDir() + File.separator + "lib" + File.separator + "fonts";

                // On a Mac the bundled fonts come from the _macos subfolder, for example
                // rootDir/lib/fonts/_macos.
                if (System.getProperty("os.name").startsWith("Mac OS"))
                    sCFFontDir = sCFFontDir.concat(File.separator + "_macos");
                systemFontDirs.add(sCFFontDir);
                registerUserFonts();
                // Boolean.getBoolean reads the JVM system property, so
                // -Dcoldfusion.disableassemblerfonts=true skips passing fonts to the PDF service.
                if(!Boolean.getBoolean("coldfusion.disableassemblerfonts")){
                    callAssemblerInitFonts();
                }
            }
            catch(Throwable e){
                CFLogs.SERVER_LOG.error(e);
            }
        	
        	// create key pair
            pdfgHelper.generateKeyPair();
    		
        	// load all registered service managers
            if(!Boolean.getBoolean("coldfusion.pdfgskip")) {
            	// With -Dcoldfusion.pdfgskip=true no managers are loaded or created, and the map
            	// keeps only what load() read.
            	loadPDFgServiceManagers();
            }
    		
    		// listen for changes to the service manager config
    		pdfgServiceManagersConfig.setConfigMapListener(this);
    		if (isFirstLoad()) {
    			// Only the first load marks the manager map as changed.
    			pdfgServiceManagersConfig.setChanged();
    		}
    		
    		PDFgServiceManager serviceManager = pdfgHelper.getServiceManager("localhost");
    		if (serviceManager != null && serviceManager.getEngine().equalsIgnoreCase("webkit")) {
    			// A local manager with the webkit engine is kept only on Windows or Linux; on any
    			// other platform it is removed through removeSM, which also persists the removal.
    			if (!(SystemInfo.isWindows() || SystemInfo.isLinux())) {
    				if (pdfgHelper.getServiceManager("localhost") != null) {
    					// remove local serviceManager
    					removeSM("localhost");
    					CFLogs.SERVER_LOG.error("Local service Manager found on unsupported platform.");
    				}
    			}
    		}
    		
    		HtmlToPdfTag.setupWaterMarkImage();
        } 
    	catch (Throwable t) {
    		CFLogs.SERVER_LOG.error(t);
        }
    	
        // Pairs with waitForInitialization: the flag is set and the waiters are woken under the
        // same monitor they wait on.
        synchronized (this) {
            initialized = true;
            notifyAll();
        }
    }
	
	// waits until the background initialization of start() has finished
	public synchronized void waitForInitialization() throws InterruptedException {
		// The loop re-checks the flag after each wake-up, so a wake-up before initialization has
		// finished simply waits again.
		while (!initialized) {
			wait();
		}
	}
	
	/**
	 * Each map value is a path. A directory is registered as a whole and recorded. A file is
	 * registered, and the text before its first comma is recorded, so "/fonts/a.ttf,x" records
	 * "/fonts/a.ttf". A path with no comma, or with a comma at index 0, is recorded unchanged.
	 */
	private void registerUserFonts() {
        for (Enumeration keysEnum = userFontConfigMap.keys(); keysEnum.hasMoreElements();) {

            Object key = keysEnum.nextElement();
            String path = (String) userFontConfigMap.get(key);
            File file = new File(path);

            try {

                if (file.isDirectory()) {
                    JPedalFontRegistry.registerDirectory(path);
                    userFontDirs.add(path);
                } 
                else {

                    JPedalFontRegistry.register(path);
                    int index = path.indexOf(",");
                    if (index > 0) {
                        userFontDirs.add(path.substring(0, index));
                    }
                    else {
                        userFontDirs.add(path);
                    }
                }
            }
            catch (RuntimeException e) {

                // A path that the registry rejects with a RuntimeException is logged at
                // information level and its entry is dropped from the user font map.
                CFLogs.SERVER_LOG.applog("information", "DocumentService", "", e);

                // Remove corrupted font dir/file from config map
                userFontConfigMap.remove(key);
            }
        }
    }
	
	private void callAssemblerInitFonts(){
		// Drops recorded user font paths that no longer exist on disk; this edits the shared
		// static set itself, not a copy.
		Iterator<String> iter = userFontDirs.iterator();
		while(iter.hasNext()){
			String path = iter.next();
			if(!new File(path).exists()){
				iter.remove();
			}
		}
		PDFService pdfService = ServiceFactory.getPDFService();
		if(pdfService!=null){
			// New LinkedLists are built from both sets, so the PDF service gets lists rather than
			// the sets themselves; nothing is sent when the service is not available.
			pdfService.initFonts(new LinkedList(userFontDirs), null, new LinkedList(systemFontDirs));
		}
	}
	
	public void startJettyServer() throws ServiceException {
		try {
			// Starting is skipped when the server already reports itself running, so repeated
			// calls from add, enable and load do not start it twice.
			if (!isPDFGServerRunning()) {
				PDFGServer.getInstance().startServer();
			}
		}
		catch (Exception e) {
			CFLogs.MONITOR_LOG.error(e);
			// Any failure is logged to the monitor log and rethrown wrapped in a ServiceException;
			// the callers in this class catch and ignore it.
			throw new ServiceException(e);
		}
	}
	
	public void stopJettyServer() throws ServiceException {
		try {
				// Unlike startJettyServer, there is no running check before stopping.
				PDFGServer.getInstance().stopServer();
		}
		catch (Exception e) {
			CFLogs.MONITOR_LOG.error(e);
			throw new ServiceException(e);
		}
	}
	
	public boolean isPDFGServerRunning() {
		return PDFGServer.getInstance().isRunning();
	}
	
	public int getJettyServerPort() {
		return PDFGServer.getInstance().getPort();
	}
	
	public String getJettyServerProtocol() {
		return PDFGServer.getInstance().getProtocol();
	}
	
	public String getServerIPAddress() {
		return serverIPAddress;
	}
	
	public String getServerHostName() {
		return hostName;
	}
	
    /**
     * Filled by load() from the "path" entry of the local office config, or an empty string when
     * that entry is missing.
     */
    private String officeLocation = "";

    /**
     * Filled by load() from the remote office config; when hostname is missing, both it and port
     * are reset to empty strings.
     */
    private String hostname = "";

    private String port = "";
    
    private int expiryTime = 5 * 60; // 5 mins
    
    /**
     * The font map is always built fresh and never read from the file. The file may hold a Vector
     * whose items 0 to 2 are the user font, local office and remote office maps, with item 3, the
     * service managers, present only when the vector has more than three items. Any other object
     * is taken as the user font map alone. Maps that are absent become empty ConfigMaps.
     */
    public void load() throws ServiceException {
    	
    	this.fontConfigMap = new ConfigMap();
        this.fontConfigMap.init(this, "neo_font");

        try {
        // Recover gracefully if the config file is corrupt
        try {
			
			Object configObject = deserialize(this.config_file);
			if (configObject instanceof Vector) {
				Vector configVector = (Vector)configObject;
				this.userFontConfigMap = (ConfigMap) configVector.get(0);
				
				this.localOpenOfficeConfig = (ConfigMap) configVector.get(1);
				this.remoteOpenOfficeConfig = (ConfigMap) configVector.get(2);
				
				if (configVector.size() > 3) {
					this.pdfgServiceManagersConfig = (ConfigMap) configVector.get(3);
				}
			}
			else {
				this.userFontConfigMap = (ConfigMap) configObject;
			}
			
			if (this.localOpenOfficeConfig != null) {
				this.officeLocation = (String)this.localOpenOfficeConfig.get("path");
				if(this.officeLocation == null){
					this.officeLocation = "";
				}
			}
			else {
				this.localOpenOfficeConfig = new ConfigMap();
			}
            
			if (this.remoteOpenOfficeConfig != null) {
				this.hostname = (String)this.remoteOpenOfficeConfig.get("hostname");
				this.port = (String)this.remoteOpenOfficeConfig.get("port");
				if(this.hostname == null){
					this.hostname = "";
					this.port = "";
				}
			}
			else {
				this.remoteOpenOfficeConfig = new ConfigMap();
			}
			
			if (this.pdfgServiceManagersConfig == null) {
				this.pdfgServiceManagersConfig = new ConfigMap();
			}
		}
        catch (Exception ex) {

            CFLogs.SERVER_LOG.applog("information", "DocumentService", "Recovering from a corrupt neo-document.xml file", ex);

            this.userFontConfigMap = new ConfigMap();
            
            this.remoteOpenOfficeConfig = new ConfigMap();
            this.localOpenOfficeConfig = new ConfigMap();
            this.pdfgServiceManagersConfig = new ConfigMap();
            
            CFLogs.SERVER_LOG.applog("information", "DocumentService", "Recovered from a corrupt neo-document.xml file");
        }

        this.userFontConfigMap.init(this, "neo_user_font");
        this.localOpenOfficeConfig.init(this, "openoffice_local_config");
        this.remoteOpenOfficeConfig.init(this, "openoffice_remote_config");
        }
        catch (Exception ex) {
            // Failures outside the recovery block, such as the init calls below, are printed and
            // rethrown as ServiceException.
            ex.printStackTrace();
            throw new ServiceException(ex);
        }
    }
    
    public void store() throws ServiceException {
    	super.store();
    	// The order here has to match the indices load() reads: user fonts 0, local office 1,
    	// remote office 2, service managers 3.
    	Vector<ConfigMap> settings = new Vector<ConfigMap>();
    	settings.add(0, this.userFontConfigMap);
    	settings.add(1, this.localOpenOfficeConfig);
    	settings.add(2, this.remoteOpenOfficeConfig);
    	settings.add(3, this.pdfgServiceManagersConfig);
    	serialize(settings, this.config_file);
    }
    
    public void store(boolean broadcast) throws ServiceException {
    	// Delegates with no changed key, value or old value, letting the caller choose whether to
    	// broadcast.
    	store(null, null, null,broadcast);
    }

    public void store(Object key,Object value,Object oldValue) throws ServiceException {
    	store(key,value,oldValue,true);
    }
    
    /**
     * Builds the same four-item vector as store() but also passes the changed key, value and old
     * value and the broadcast flag to serialize.
     */
    public void store(Object key,Object value,Object oldValue, boolean broadCast) throws ServiceException {
    	super.store();
    	Vector<ConfigMap> settings = new Vector<ConfigMap>();
    	settings.add(0, this.userFontConfigMap);
    	settings.add(1, this.localOpenOfficeConfig);
    	settings.add(2, this.remoteOpenOfficeConfig);
    	settings.add(3, this.pdfgServiceManagersConfig);
    	serialize(settings, this.config_file, broadCast, key, value, oldValue);
    }
    
    private void createLocalPDFgServiceManager() {
    	// The helper builds the local manager and its serialized map is stored under the name the
    	// manager reports.
    	PDFgServiceManager serviceManager = pdfgHelper.createLocalPDFgServiceManager();
    	pdfgServiceManagersConfig.put(serviceManager.getName(), pdfgHelper.serializeToMap(serviceManager));	
    }
    
    private void loadPDFgServiceManagers() {
    	// A local manager is created only when the manager map is empty and the helper allows a
    	// local manager; the default port is read from jetty.xml before that manager is created.
    	if (pdfgServiceManagersConfig.isEmpty() && PDFgServiceManagerHelper.supportsLocalSM) {
    		// create the local service manager
    		updateDefaultPDFGPort();
    		createLocalPDFgServiceManager();
    	}
    	else {
    		Enumeration<String> keys = pdfgServiceManagersConfig.keys();
    		while (keys.hasMoreElements()) {
    			String itemKey = keys.nextElement();
    			Object itemObj = pdfgServiceManagersConfig.get(itemKey);
    			
    			// Entries that are not ConfigMaps are skipped. An enabled remote manager starts
    			// Jetty, and any start failure is ignored.
    			if (itemObj instanceof ConfigMap) {
					PDFgServiceManager manager = pdfgHelper.loadFromConfigMap((ConfigMap)itemObj);
					if (manager != null && !manager.isLocal() && manager.isEnabled()) {
						try {
							ServiceFactory.getPDFGService().startJettyServer();
						} 
						catch (ServiceException e) {
						}
					}
					// Managers are added with false as the second argument; when the helper
					// returns true, the manager is serialized again so the stored map matches the
					// registered one.
					boolean updateConfig = pdfgHelper.addServiceManager(manager, false);
					if (updateConfig) {
						pdfgServiceManagersConfig.put(manager.getName(), pdfgHelper.serializeToMap(manager));
					}
				}
    		}
    	}
    }
    
    // reads the connector port from jetty.xml and uses it as the default pdfg port
    private void updateDefaultPDFGPort() {
    	String jettyFilePath = ServiceFactory.getRuntimeService().getRootDir()  + JETTYXML_PATHPART;
    	try {
    		final File jettyFile = new File(jettyFilePath);
    		
    		if (jettyFile != null && jettyFile.exists()) {
	    		// External general and parameter entities, external DTD loading and entity
	    		// expansion are all turned off before jetty.xml is parsed.
	    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    		factory.setExpandEntityReferences(false);
	    		DocumentBuilder builder = factory.newDocumentBuilder();
	    		Document doc = builder.parse(jettyFile);
	    		// "*" returns every element in document order, so every New element is checked,
	    		// nested or not.
	    		NodeList list = doc.getElementsByTagName("*");
	    		
	    		for(int i = 0 ; i < list.getLength() ; i++) { 
	    			Element element = (Element) list.item(i);
	    			if (element != null && element.getNodeName().equalsIgnoreCase("New")) {
	    				String classValue = element.getAttribute("class");
	    				// Matches class names ending in "connector" in any case. The break below
	    				// leaves only the inner Set loop, so a later matching connector sets the
	    				// port again and the last one wins.
	    				if (classValue != null && classValue.toLowerCase().endsWith("connector")) {
	    					NodeList childNodes = element.getElementsByTagName("Set");
	    					if (childNodes != null) {
				        		int len = childNodes.getLength();	  
				        		for(int j = 0 ; j < len ; j++) { 
				        			Element childElement = (Element) childNodes.item(j);
				        			if (childElement != null) {
				        				if (childElement.getAttribute("name").equalsIgnoreCase("port")) {
				        					Node portValueNode = childElement.getFirstChild();
				        					if (portValueNode != null) {
				        						// For a Set whose first child is <SystemProperty
				        						// name="jetty.port" default="8997"/>, the port
				        						// becomes 8997 from the default attribute.
				        						if (portValueNode.getNodeName().equalsIgnoreCase("SystemProperty")) {
				        							Node portAttrNameAttr = portValueNode.getAttributes().getNamedItem("name");
				        							if (portAttrNameAttr != null && portAttrNameAttr.getNodeValue().equalsIgnoreCase("jetty.port")) {
				        								Node portAttrDefaultAttr = portValueNode.getAttributes().getNamedItem("default");
				        								String portAttrText = portAttrDefaultAttr.getNodeValue();
							        					pdfgHelper.setDefaultPort(Integer.valueOf(portAttrText));
							        					break;
				        							}
				        						}
				        						else {
				        							// Otherwise the first child's text is parsed as an
				        							// integer; text that does not parse throws, ends in
				        							// the catch below and leaves the helper's default
				        							// port unchanged.
				        							String portNodeText = portValueNode.getTextContent();
				        							if (portNodeText != null && portNodeText.length() > 0) {
					        							pdfgHelper.setDefaultPort(Integer.valueOf(portNodeText));
					        							break;	
				        							}
				        						}
			        						}
				        				}
				        			}
		        				}    							
	    					}
	    				}
	    			}	
	    		}
    		}
    	}
    	catch (Exception e) {
    		CFLogs.SERVER_LOG.error(RB.getString(PDFGServiceImpl.class,JETTY_READ_ERROR), e);
    	}
    }
    
    /**
     * Writes every non-null manager the helper holds into the config map under its name, replacing
     * any entry already stored under that name.
     */
    private void serializeServiceManagers() {
    	List<PDFgServiceManager> serviceManagers = pdfgHelper.getServiceManagers();
    	for (PDFgServiceManager manager : serviceManagers) {
    		if (manager != null) {
    			pdfgServiceManagersConfig.put(manager.getName(), pdfgHelper.serializeToMap(manager));
    		}
    	}
    }
    
    // enable
    public void enableServiceManager(String name) {
    	// An empty or null name throws NoSuchServiceManagerException. Under a standard license a
    	// manager can be enabled only while no manager is enabled, since isServiceManagerEnabled
    	// is true only when none is.
    	if (name != null && name.length() > 0) {
    		if(ServiceFactory.getLicenseService().isStandard()) { 
    			if(!isServiceManagerEnabled()) throw new LicenseRestrictionServiceManagerException();
    		}
    		PDFgServiceManager serviceManager = pdfgHelper.getServiceManager(name);
        	if (serviceManager == null)  throw new NoSuchServiceManagerException(name);

        	// Jetty is started before a remote manager is enabled, and a failure to start is
        	// ignored.
        	if (serviceManager != null && !serviceManager.isLocal()) {
				try {
					ServiceFactory.getPDFGService().startJettyServer();
				} 
				catch (ServiceException e) {
				}
			}
        	serviceManager = pdfgHelper.enableServiceManager(serviceManager);
        	// The config is updated only when the helper returns a manager; when it returns null,
        	// the stored entry stays as it was.
        	if (serviceManager != null) {
        		pdfgServiceManagersConfig.put(serviceManager.getName(), pdfgHelper.serializeToMap(serviceManager));	
        	}
    	}
    	else throw new NoSuchServiceManagerException(name);
    }
    
    // returns false if any service manager is already enabled
    private boolean isServiceManagerEnabled() throws LicenseRestrictionServiceManagerException {
    	// With no managers registered the loop does not run and the result is true.
    	List<PDFgServiceManager> servicemgrs = pdfgHelper.getServiceManagers();
		for(int i=0; i<servicemgrs.size(); i++) {
			if(servicemgrs.get(i).isEnabled() ) {
				return false;
			}
		}
		return true;
    }
    
    // disable
    public void disableServiceManager(String name) {
    	if (name != null && name.length() > 0) {
    		PDFgServiceManager serviceManager = pdfgHelper.getServiceManager(name);
        	if (serviceManager == null)  throw new NoSuchServiceManagerException(name);
        	
        	// The config is updated first, and the scan below reads the updated map, so the
        	// just-disabled manager is not counted.
        	serviceManager = pdfgHelper.disableServiceManager(serviceManager);
        	if (serviceManager != null) {
        		pdfgServiceManagersConfig.put(serviceManager.getName(), pdfgHelper.serializeToMap(serviceManager));	
        		
        		// logic to shutdown server if no remote servers are enabled
        		Enumeration<String> keys = pdfgServiceManagersConfig.keys();
        		// Only whether any enabled remote manager remains matters, so counting stops at
        		// the first one found; when none is found, Jetty is stopped and any stop failure
        		// is ignored.
        		int enabledRemoteServices = 0;
        		while (keys.hasMoreElements()) {
        			String itemKey = keys.nextElement();
        			Object itemObj = pdfgServiceManagersConfig.get(itemKey);
        			
        			if (itemObj instanceof ConfigMap) {
    					PDFgServiceManager manager = pdfgHelper.loadFromConfigMap((ConfigMap)itemObj);
    					if (manager != null && !manager.isLocal() && manager.isEnabled()) {
    						enabledRemoteServices++;
    						break;
    					}
    				}
        		}
        		if (enabledRemoteServices == 0) {
	        		try {
						ServiceFactory.getPDFGService().stopJettyServer();
					} 
					catch (ServiceException e) {
					}
        		}
        	}
    	}
    	else  throw new NoSuchServiceManagerException(name);
    }
    
    // remove
    public void removeServiceManager(String name) {
    	// A null name or a localhost name is refused with LocalServiceManagerException("remove"),
    	// so the local manager can only be removed through removeSM from initialization.
    	if (name != null && !IPAddressUtils.isLocalHost(name)) {
    		removeSM(name);
    	}
    	else throw new LocalServiceManagerException("remove");
    }
    private void removeSM(String name)
    {
    	PDFgServiceManager serviceManager = pdfgHelper.getServiceManager(name);
    	if (serviceManager == null)  throw new NoSuchServiceManagerException(name);
    	// Removing an enabled manager first calls checkDisabledForStd on the helper.
    	if(serviceManager.isEnabled()) pdfgHelper.checkDisabledForStd();
    	pdfgHelper.unRegisterServiceManager(serviceManager, true);
    	// The listener is detached while the entry is removed and stored, then reattached. The
    	// explicit store passes the removed name and old value with broadcast on; a store failure
    	// is only logged and the in-memory removal stands.
    	this.pdfgServiceManagersConfig.setConfigMapListener(null);
    	Object oldValue = pdfgServiceManagersConfig.remove(name);
    	try {
    		// persist the removal
    		store(name,null,oldValue,true);
    	} catch (ServiceException e1) {
    		CFLogs.SERVER_LOG.error(e1);
    	}
    	this.pdfgServiceManagersConfig.setConfigMapListener(this);
    	
    	// logic to shutdown server if no remote servers are enabled
		Enumeration<String> keys = pdfgServiceManagersConfig.keys();
		int enabledRemoteServices = 0;
		while (keys.hasMoreElements()) {
			String itemKey = keys.nextElement();
			Object itemObj = pdfgServiceManagersConfig.get(itemKey);
			
			if (itemObj instanceof ConfigMap) {
				PDFgServiceManager manager = pdfgHelper.loadFromConfigMap((ConfigMap)itemObj);
				if (manager != null && !manager.isLocal() && manager.isEnabled()) {
					enabledRemoteServices++;
					break;
				}
			}
		}
		if (enabledRemoteServices == 0) {
    		try {
				ServiceFactory.getPDFGService().stopJettyServer();
			} 
			catch (ServiceException e) {
			}
		}
    }
    // edit
    public void editServiceManager(String name, String hostname, int port, int weight, boolean isHttps, String engine) {
    	if (name != null && name.length() > 0) {
        	PDFgServiceManager serviceManager = pdfgHelper.getServiceManager(name);
        	if (serviceManager == null) {
        		throw new NoSuchServiceManagerException(name);
        	}
        	
    		String localSMName = name;
    		String host = hostname;
        	// A local manager keeps its own name and must still point at a localhost address; any
        	// other hostname throws InvalidLocalServiceManagerAddressException.
        	if (serviceManager.isLocal()) {
        		localSMName = serviceManager.getName();
        		if (!IPAddressUtils.isLocalHost(hostname)) {
        			throw new InvalidLocalServiceManagerAddressException(hostname);
        		}
        	}
        	
        	if(serviceManager.isEnabled()) pdfgHelper.checkDisabledForStd();
        	// The manager is unregistered and its entry removed before the update, then re-added
        	// and stored under the same name, so a changed host or port is registered again as a
        	// whole.
        	pdfgHelper.unRegisterServiceManager(serviceManager, true);
        	pdfgServiceManagersConfig.remove(localSMName);
        	
        	serviceManager.update(localSMName, host, port, weight, isHttps, engine);
        	pdfgHelper.addServiceManager(serviceManager);
        	pdfgServiceManagersConfig.put(localSMName, pdfgHelper.serializeToMap(serviceManager));
    	}
    	else {
    		throw new NoSuchServiceManagerException(name);
    	}
    }
    
    // echo
    public boolean verifyServiceManager(String name) {
    	boolean verifyStatus = false;
    	if (name != null && name.length() > 0) {
    		PDFgServiceManager serviceManager = pdfgHelper.getServiceManager(name);
    		if (serviceManager == null) {
    			throw new NoSuchServiceManagerException(name);
    		}
    		
    		// The enabled state is captured before verifying because the helper's verification may
    		// change it.
    		boolean oldEnableStatus = serviceManager.isEnabled();
    		try { 
    			verifyStatus = pdfgHelper.verifyServiceManager(serviceManager);
    		}
    		finally {
    			// if the echo request changed the enabled state of the serviceManager,
    			// reupdate config with serviceManager serialized
    			if (serviceManager.isEnabled() != oldEnableStatus) {
    				// Being in finally, the config is updated even when verification throws, as
    				// long as the enabled state changed.
    				pdfgServiceManagersConfig.put(serviceManager.getName(), pdfgHelper.serializeToMap(serviceManager));
        		}
    		}
    	}
    	else {
    		throw new NoSuchServiceManagerException(name);
    	}
    	return verifyStatus;
    }
    
    // add
    public void addServiceManager(String name, String hostname, int port, int weight, boolean isHttps, String engine) {
    	// A null name or a localhost hostname throws LocalServiceManagerException("add"); a name
    	// that is already registered throws ServiceManagerExistsException.
    	if (name != null && !IPAddressUtils.isLocalHost(hostname)) {
    		PDFgServiceManager serviceManager = pdfgHelper.getServiceManager(name);
    		if (serviceManager != null) {
    			throw new ServiceManagerExistsException();
    		}
    		
    		serviceManager = pdfgHelper.createRegisterPDFgServiceManager(name, hostname, port, weight, isHttps, engine);
    		// The new manager is stored under its name, and Jetty is started for it when it is
    		// remote, with any start failure ignored.
    		pdfgServiceManagersConfig.put(serviceManager.getName(), pdfgHelper.serializeToMap(serviceManager));
    		if (serviceManager != null && !serviceManager.isLocal()) {
				try {
					ServiceFactory.getPDFGService().startJettyServer();
				} 
				catch (ServiceException e) {
				}
			}
    	}
    	else {
    			throw new LocalServiceManagerException("add");
    	}
    }

    // get
    public ConfigMap getServiceManager(String name) {
    	// A null or empty name, a missing entry or an empty stored map all throw
    	// NoSuchServiceManagerException.
    	if (name != null && !name.isEmpty()) {
    		ConfigMap serviceManager = (ConfigMap)pdfgServiceManagersConfig.get(name);
    		if (serviceManager != null && !serviceManager.isEmpty()) {
    			return serviceManager;
    		}
    		else throw new NoSuchServiceManagerException(name);
    	}
    	else throw new NoSuchServiceManagerException(name);
    }

    // getAll
    public ConfigMap getAllServiceManagers() {
    	// Returns the field itself, so a change made through the result changes the persisted
    	// manager map and reaches its listener.
    	return pdfgServiceManagersConfig;
    }
    
    public boolean isInstanceOfPDFGService(Object obj) {
        // True for this class and for any subclass of it.
        if (obj instanceof PDFGServiceImpl) {
            return true;
        }
        return false;
    }
    
    public String getOSName() {
    	return System.getProperty("os.name");
    }
    
    /**
     * The public host field keeps its empty default, since no constructor sets it.
     */
    public static class ServiceManagerExistsException extends ApplicationException {
    	
    	private static final long serialVersionUID = 1L;
    	
		public String host = "";
		public ServiceManagerExistsException() {
		} 
    }
    
    /**
     * Carries the hostname that was refused for a local manager.
     */
    public static class InvalidLocalServiceManagerAddressException extends ApplicationException {
    	private static final long serialVersionUID = 1L;
    	
    	public String hostname;
    	
    	public InvalidLocalServiceManagerAddressException(String hostname) {
    		this.hostname = hostname;
    	}
    }
    
    /**
     * The action is "remove" unless a different one is passed, as addServiceManager does with
     * "add".
     */
    public static class LocalServiceManagerException extends ApplicationException {
    	private static final long serialVersionUID = 1L;
    	
    	public String action = "remove";
    	
    	public LocalServiceManagerException() {
    	}
    	public LocalServiceManagerException(String action) {
    		this.action=action;
    	}
    }
    
    /**
     * Carries the name that was looked up; the no-arg constructor leaves it empty.
     */
    public static class NoSuchServiceManagerException extends ApplicationException {
    	
    	private static final long serialVersionUID = 1L;
    	
		public String name = "";
		public NoSuchServiceManagerException() {
		} 
		public NoSuchServiceManagerException(String name) {
			this.name=name;
		} 
    }
    
    /**
     * Thrown by enableServiceManager under a standard license when another manager is already
     * enabled.
     */
    public static class LicenseRestrictionServiceManagerException extends ApplicationException {
    	
    	private static final long serialVersionUID = 1L;
    	
    } 
}

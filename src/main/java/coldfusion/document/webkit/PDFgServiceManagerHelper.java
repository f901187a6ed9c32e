/*
 * Keeps one process-wide, sorted list of PDF generation service managers and picks one for each
 * request by weighted rotation. A lazily created singleton holds an RSA key pair, which
 * generateKeyPair must create before any registration, and a server id kept in a properties file
 * under the lib path. Enabling a manager runs verification first, then a Standard-license check
 * that allows one enabled manager through a shared counter, then registration through
 * HttpPDFRequestHandler. Disabling runs these in reverse. getPDFgServiceManager chooses a manager
 * and re-registers it if its registration is gone, falling back to another choice.
 */
package coldfusion.document.webkit;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.server.CFService;
import coldfusion.server.ConfigMap;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class for PDFgServiceManager
 */
public final class PDFgServiceManagerHelper {
	public static final String COLON = ":";

	public static final int DEFAULT_WEIGHT = 2;

	public static final int DEFAULT_PORT = 8995;

	public static final String SERVLET = "/PDFgServlet/";

	public static final String URL_PROTOCOL = "http://";

	public static final String URL_PROTOCOL_SSL = "https://";

	public static final String NAME = "name";
	public static final String HOSTNAME = "hostname";
	public static final String PORT = "port";
	public static final String WEIGHT = "weight";
	public static final String ISLOCAL = "islocal";
	public static final String ISHTTPS = "ishttps";
	public static final String ENGINE = "engine";
	public static final String PDFREACTOR = "pdfReactor";
	public static final String WEBKIT = "webkit";

	public static final String ISENABLED = "isenabled";
	
	public static final String LOCALHOST = "localhost";
	public static final String LOOPBACK_ADDRESS = "127.0.0.1";
	
	private static final String HTMLTOPDF_PROPERTIES = "htmltopdf.properties";
	private static final String INSTANCE_ID = "instanceId";

	private static final int KEY_SIZE = 2048;
	
	/**
	 * Computed once at class load: true on Windows or Linux unless the platform is PPC;
	 * getAvailableSM serves local-only requests from the local manager only while this is true.
	 */
	public static boolean supportsLocalSM = (SystemInfo.isWindows() ||
		SystemInfo.isLinux()) && !SystemInfo.isPPC();
	
	/**
	 * Set when a local manager is enabled, or added already enabled, and cleared when one is
	 * disabled; it is a plain static read without locking.
	 */
	public static boolean localSMEnabled = false;

	private static final String htmltopdfPropertiesFile =
		CFService.getLibPath() + File.separator + HTMLTOPDF_PROPERTIES;

	/**
	 * Volatile so the unlocked fast path in getInstance never sees a partly constructed helper.
	 */
	private static volatile PDFgServiceManagerHelper instance = null;
	
	/**
	 * Copy-on-write, so unlocked loops walk a snapshot; compound steps such as binary search plus
	 * insert, or remove, lock on the list itself.
	 */
	protected static List<PDFgServiceManager> pdfgServiceManagers = 
		new CopyOnWriteArrayList<PDFgServiceManager>();
	/**
	 * Count of enabled managers under a Standard license, expected to be 0 or 1; the two check
	 * methods adjust it and recount from the list when it disagrees.
	 */
	protected static AtomicInteger enabledStdCount = new AtomicInteger(0);

	private int defaultPort = DEFAULT_PORT;

	private LicenseService licenseService = ServiceFactory.getLicenseService();

	private String seed;
	private PrivateKey privateKey;
	private PublicKey publicKey;

	public int getDefaultPort() {
		return this.defaultPort;
	}

	public void setDefaultPort(int defaultPort) {
		this.defaultPort = defaultPort;
	}
	
	/**
	 * publicKey stays null until generateKeyPair succeeds, so calling this earlier fails on the
	 * null key.
	 */
	public String getPublicKey() {
		return Base64.getEncoder().encodeToString(this.publicKey.getEncoded());
	}
	
	public static String serverId;

	protected PDFgServiceManagerHelper() {
	}

	
	/**
	 * Returns instance of the PDFgServiceManagerHelper
	 */
	public static PDFgServiceManagerHelper getInstance() {
		if (instance != null) {
			return instance;
		}
		synchronized (PDFgServiceManagerHelper.class) {
			if (instance == null) {
				instance = new PDFgServiceManagerHelper();
				// The id is read once per process; later getServerId calls return the cached
				// value.
				if (serverId == null) {
					serverId = instance.getServerId();
				}
			}
		}
		return instance;
	}

	/**
	 * When the file is absent, a random UUID is written under instanceId and returned; otherwise
	 * the stored value is returned, null if the key is missing. Read or write failures are logged
	 * and rethrown unchecked.
	 */
	private String getInstanceId() {
		String instanceId;
		Properties htmltopdfProperties = new Properties();
		if (!Files.exists(Paths.get(htmltopdfPropertiesFile))) {
			instanceId = UUID.randomUUID().toString();
			htmltopdfProperties.setProperty(INSTANCE_ID, instanceId);
			try (FileOutputStream output = new FileOutputStream(htmltopdfPropertiesFile)) {
				htmltopdfProperties.store(output, HTMLTOPDF_PROPERTIES);
			} catch (IOException e) {
				CFLogs.SERVER_LOG.error(e.getMessage());
				throw new RuntimeException(e);
			}
			return instanceId;
		} else {
			try (FileInputStream input = new FileInputStream(htmltopdfPropertiesFile)) {
				htmltopdfProperties.load(input);
			} catch (IOException e) {
				CFLogs.SERVER_LOG.error(e.getMessage());
				throw new RuntimeException(e);
			}
			return htmltopdfProperties.getProperty(INSTANCE_ID);
		}
	}

	/**
	 * Returns server id
	 */
	public String getServerId() {
		// An empty id counts as unset and triggers a fresh read of the properties file.
		if (serverId != null && serverId.length() > 0) {
			return serverId;
		}
		serverId = getInstanceId();
		return serverId;
	}
	
	/**
	 * Enable PDFgServiceManager
	 * 
	 * @param serviceManager
	 * @return the enabled service manager, or null if it was already enabled
	 */
	public PDFgServiceManager enableServiceManager(PDFgServiceManager serviceManager) {
		// An already enabled manager is returned as null without verification or a license check.
		if (serviceManager.isEnabled()) {
			return null;
		}
		boolean verified = true;
		try {
			verified = verifyServiceManager(serviceManager);
		} catch (PDFgErrorHandler.ConnectionVerificationFailedException e) {
			throw e;
		}
		// A false result is turned into the same exception a failed connection throws;
		// verifyServiceManager has already marked the manager disabled.
		if (!verified) {
			throw new PDFgErrorHandler.ConnectionVerificationFailedException();
		}
		// Runs before the flag is set, so a license exception leaves the manager disabled and
		// unregistered.
		checkEnabledForStd();
		serviceManager.setEnabled(true);
		
		// Registration only proceeds because the flag was just set; registerServiceManager skips
		// disabled managers.
		registerServiceManager(serviceManager);
		
		if (serviceManager.isLocal()) {
			localSMEnabled = true;
		}		
		return serviceManager;
	}

	/**
	 * Disable PDFgServiceManager
	 * 
	 * @param serviceManager
	 * @return the disabled service manager, or null if it was already disabled
	 */
	public PDFgServiceManager disableServiceManager(PDFgServiceManager serviceManager) {
		if (!serviceManager.isEnabled()) {
			return null;
		}
		
		if (serviceManager.isEnabled()) {
			// The counter is lowered while the manager still counts as enabled, so a recount here
			// sees it.
			checkDisabledForStd();
		}
		
		// False keeps the manager in the list so it can be enabled again later.
		unRegisterServiceManager(serviceManager, false);
		
		if (serviceManager.isLocal()) {
			localSMEnabled = false;
		}
		
		serviceManager.setEnabled(false);
		
		return serviceManager;
	}

	/**
	 * Standard only: a counter of 1 drops to 0. Otherwise the enabled managers are recounted; a
	 * recount of 1 is decremented by compareAndSet, which changes nothing if the counter no longer
	 * holds 1. Any other recount disables every manager, zeroes the counter and throws.
	 */
	public void checkDisabledForStd() {
		if (licenseService.isStandard()) {
			int count = enabledStdCount.get();
			if (count == 1) {
				enabledStdCount.compareAndSet(count, count - 1);
			} else {
				// Counter out of step: recount the enabled service managers
				count = getEnabledSMCount();
				if (count == 1) {
					enabledStdCount.compareAndSet(count, count - 1);
				} else {
					disableNResetAllSMs();
				}
			}
		}
	}
	
	/**
	 * Standard only. Examples: counter 0 becomes 1. If the counter is nonzero and a recount finds
	 * 1 enabled manager, UnsupportedServiceManagerexception is thrown. A recount of 0 tries to
	 * raise the counter to 1. A recount of 2 or more disables all managers and throws.
	 */
	protected void checkEnabledForStd() {
		if (licenseService.isStandard()) {
			int count = enabledStdCount.get();
			if (count == 0) {
				enabledStdCount.compareAndSet(count, count + 1);
			} else {
				// Counter out of step: recount the enabled service managers
				count = getEnabledSMCount();
				if (count == 0) {
					enabledStdCount.compareAndSet(count, count + 1);
				} else if (count == 1) {
					throw new UnsupportedServiceManagerexception ();
				} else {
					disableNResetAllSMs();
				}
			}
		}
	}

	/**
	 * Always ends by throwing, so the caller's enable or disable step does not go on.
	 */
	private void disableNResetAllSMs() {
		//Something is wrong with the enabled SM count in Std
		disableAllSMs();
		enabledStdCount.set(0);
		throw new InconsistentServiceManagerStateException();
	}

	/**
	 * Unregisters each enabled manager but leaves it in the list; the list lock keeps adds and
	 * removes out meanwhile.
	 */
	private void disableAllSMs() {
		synchronized (pdfgServiceManagers) {
			for (PDFgServiceManager serviceManager : pdfgServiceManagers) {
				if (serviceManager != null && serviceManager.isEnabled()) {
					unRegisterServiceManager(serviceManager, false);
					if (serviceManager.isLocal()) {
						localSMEnabled = false;
					}					
					serviceManager.setEnabled(false);				
				}
			}
		}
	}
	
	private int getEnabledSMCount() {
		int newCount = 0;
		synchronized (pdfgServiceManagers) {
			for (PDFgServiceManager serviceManager : pdfgServiceManagers) {
				if (serviceManager != null && serviceManager.isEnabled()) {
					newCount++;
				}
			}
		}
		return newCount;
	}

	/**
	 * Verify PDFgServiceManager
	 * 
	 * @param serviceManager
	 * @return whether the service manager was verified
	 */
	public boolean verifyServiceManager(PDFgServiceManager serviceManager) {
		// The finally block disables the manager whenever the result is not true, whether
		// verification returned false or threw; a passing check leaves the flag as it was.
		boolean verified = false;
		try{
			verified = HttpPDFRequestHandler.verifyPDFgServiceManager(serviceManager);
		} catch (final PDFgErrorHandler.ConnectionVerificationFailedException e) {
			throw e;
		} finally {
			if (!verified) {
				serviceManager.setEnabled(verified);
			}
		}
		return verified;
	}

	/**
	 * Creates a settings map from the PDFgServiceManager object
	 * 
	 * @param serviceManager
	 */
	public ConfigMap serializeToMap(PDFgServiceManager serviceManager) {
		// Null name or hostname become "localhost"; the keys match those read by
		// loadFromConfigMapForView, so the map can be turned back into a manager.
		ConfigMap smObj = new ConfigMap();
		if (serviceManager.getName() != null) {
			smObj.put(NAME, serviceManager.getName());
		} else {
			smObj.put(NAME, LOCALHOST);
		}
		
		if (serviceManager.getHostname() != null) {
			smObj.put(HOSTNAME, serviceManager.getHostname());
		} else {
			smObj.put(HOSTNAME, LOCALHOST);
		}
		
		smObj.put(PORT, serviceManager.getPort());
		smObj.put(WEIGHT, serviceManager.getWeight());
		smObj.put(ENGINE, serviceManager.getEngine());
		smObj.put(ISLOCAL, serviceManager.isLocal());
		smObj.put(ISHTTPS, serviceManager.isHttps());
		smObj.put(ISENABLED, serviceManager.isEnabled());
		return smObj;
	}

	/**
	 * Creates the PDFgServiceManager object from settings
	 * 
	 * @param settings
	 */
	protected PDFgServiceManager loadFromConfigMapForView(ConfigMap settings) {
		// Only keys present in the map are applied; absent ones keep the constructor defaults.
		// Port, weight and flags go through Cast, so string values are accepted.
		PDFgServiceManager serviceManager = new PDFgServiceManager();
		if (settings.containsKey(NAME)) {
			serviceManager.setName((String) settings.get(NAME));
		}
		if (settings.containsKey(HOSTNAME)) {
			serviceManager.setHostname((String) settings.get(HOSTNAME));
		}
		if (settings.containsKey(PORT)) {
			serviceManager.setPort(Cast._int(settings.get(PORT)));
		}
		if (settings.containsKey(WEIGHT)) {
			serviceManager.setWeight(Cast._int(settings.get(WEIGHT)));
		}
		if (settings.containsKey(ISLOCAL)) {
			serviceManager.setLocal(Cast._boolean(settings.get(ISLOCAL)));
		}
		if (settings.containsKey(ISHTTPS)) {
			serviceManager.setHttps(Cast._boolean(settings.get(ISHTTPS)));
		}
		if (settings.containsKey(ISENABLED)) {
			serviceManager.setEnabled(Cast._boolean(settings.get(ISENABLED)));
		}
		if (settings.containsKey(ENGINE)) {
			serviceManager.setEngine((String) settings.get(ENGINE));
		}
		
		return serviceManager;
	}

	/**
	 * Creates the PDFgServiceManager object from settings
	 * 
	 * @param settings
	 */
	public PDFgServiceManager loadFromConfigMap(ConfigMap settings) {
		return loadFromConfigMapForView(settings);
	}

	/**
	 * Creates the local PDFgServiceManager object
	 */
	public PDFgServiceManager createLocalPDFgServiceManager() {
		// Added without verification; its enabled state and weight come from the no-argument
		// constructor.
		PDFgServiceManager serviceManager = new PDFgServiceManager();
		serviceManager.setName("localhost");
		serviceManager.setLocal(true);
		serviceManager.setEngine(PDFREACTOR);
		addServiceManager(serviceManager, false);
		return serviceManager;
	}

	/**
	 * Creates the PDFgServiceManager object
	 * 
	 * @param name,
	 *            hostname, port, weight, isHttps, engine
	 */
	public PDFgServiceManager createRegisterPDFgServiceManager(String name,
			String hostname, int port, int weight, boolean isHttps, String engine) {
		PDFgServiceManager serviceManager = new PDFgServiceManager(name, hostname,
				port, weight, isHttps, engine);
		addServiceManager(serviceManager);
		return serviceManager;
	}

	/**
	 * Adds the PDFgServiceManager object in the list
	 */
	public boolean addServiceManager(PDFgServiceManager serviceManager) {
		return addServiceManager(serviceManager, true);
	}

	/**
	 * Adds the PDFgServiceManager object
	 * 
	 * @param serviceManager
	 * @param verify
	 * @return whether verification changed the enabled state
	 */
	public boolean addServiceManager(PDFgServiceManager serviceManager,
			boolean verify) {
		// Becomes true only when verification changed the enabled flag, telling the caller the
		// stored settings no longer match.
		boolean updateConfig = false;
		if (serviceManager.isLocal() && serviceManager.isEnabled()) {
			localSMEnabled = true;
		}
		if (verify) {
			final boolean oldEnableStatus = serviceManager.isEnabled();
			try {
				// A failed connection is logged, not thrown; the manager is still added, disabled.
				verifyServiceManager(serviceManager);
			} catch (PDFgErrorHandler.ConnectionVerificationFailedException e) {
				CFLogs.SERVER_LOG.error(e);
			}
			if (serviceManager.isEnabled() != oldEnableStatus) {
				updateConfig = true;
			}
		}
		
		boolean wasEnabled = serviceManager.isEnabled();
		// On Standard, if another manager is already enabled, the license exception is caught and
		// this manager is added disabled. An inconsistent-state exception escapes with the manager
		// left disabled and not added.
		if (wasEnabled) {
			serviceManager.setEnabled(false);
			try {
				checkEnabledForStd();
			} catch (UnsupportedServiceManagerexception e) {
				wasEnabled = false;
			}
			serviceManager.setEnabled(wasEnabled);
		}
		
		//Binary search is not thread safe so synchronize it 
		sortNAddSM(serviceManager);
		
		registerServiceManager(serviceManager);
		
		return updateConfig;
	}
	
	/**
	 * Uses the managers' natural ordering. A hit inserts at the found index, ahead of the equal
	 * entry; a miss such as -3 gives insertion point -(-3 + 1) = 2. The lock keeps the search and
	 * insert together.
	 */
	private void sortNAddSM(PDFgServiceManager serviceManager) {
		synchronized (pdfgServiceManagers) {
			int index = Collections.binarySearch(pdfgServiceManagers, serviceManager);
			int indexToAdd = 0;
			if (index >= 0) {
				indexToAdd = index;
			} else {
				indexToAdd = -(index + 1);
			}
			pdfgServiceManagers.add(indexToAdd, serviceManager);
		}
	}

	/**
	 * Returns PDFgServiceManager object for the given name
	 * 
	 * @param name
	 */
	public PDFgServiceManager getServiceManager(String name) {
		// Matching ignores case, and the first match in list order wins.
		if (name == null) {
			return null;
		}
		for (PDFgServiceManager serviceManager : pdfgServiceManagers) {
			if (serviceManager.getName().equalsIgnoreCase(name)) {
				return serviceManager;
			}
		}
		return null;
	}

	/**
	 * Returns list of PDFgServiceManager object
	 */
	public List<PDFgServiceManager> getServiceManagers() {
		// Returns a copy, so callers cannot change the shared list.
		return new ArrayList<PDFgServiceManager>(pdfgServiceManagers);
	}

	/**
	 * Register the PDFgServiceManager
	 */
	public void registerServiceManager(PDFgServiceManager serviceManager) {
		// Checked once without the lock and again under the manager's monitor, so concurrent
		// callers register a manager only once.
		if (serviceManager.isEnabled() && 
			!(serviceManager.isRegistered() || serviceManager.isRegisterInProgress())) {
			synchronized (serviceManager) {
				if (!(serviceManager.isRegistered() || serviceManager
						.isRegisterInProgress())) {
					// A null session id makes createSMAuthToken do nothing, and the manager stays
					// unregistered.
					byte[] encryptedSessionId = HttpPDFRequestHandler
							.registerPDFgServiceManager(serviceManager);
					createSMAuthToken(encryptedSessionId, serviceManager);
				}
			}
		}
	}

	/**
	 * Re Register the PDFgServiceManager
	 */
	private void reRegisterServiceManager(PDFgServiceManager serviceManager) {
		// The first caller marks the manager in progress, clears its old state and registers again
		// if enabled. A caller that finds it in progress waits 5 ms, then retries only if the
		// manager is neither registered nor in progress; errors from that retry are logged.
		if (!serviceManager.isRegisterInProgress()) {
			synchronized (serviceManager) {
				serviceManager.setRegisterInProgress(true);
				serviceManager.nullifyRegisterState();
				if (serviceManager.isEnabled()) {
					byte[] encryptedSessionId = HttpPDFRequestHandler
							.registerPDFgServiceManager(serviceManager);
					createSMAuthToken(encryptedSessionId, serviceManager);
				}
			}
		} else {
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				CFLogs.SERVER_LOG.error(e);
			}
			try {
				if (!serviceManager.isRegistered()
						&& !serviceManager.isRegisterInProgress()) {
					reRegisterServiceManager(serviceManager);
				}
			} catch (Exception e) {
				CFLogs.SERVER_LOG.error(e);
			} 
		}
	}

	public void unRegisterServiceManager(PDFgServiceManager serviceManager, 
		boolean removeFromList) {
		if (removeFromList) {
			synchronized (pdfgServiceManagers) {
				pdfgServiceManagers.remove(serviceManager);
			}
		}
		// Runs for enabled and disabled managers alike.
		HttpPDFRequestHandler.unregisterPDFgServiceManager(serviceManager);
	}

	/**
	 * Returns next PDFgServiceManager object
	 */
	public PDFgServiceManager getPDFgServiceManager(boolean needLocal) {
		// If re-registration fails, another manager is chosen and returned without a further
		// registration check.
		PDFgServiceManager serviceManager = getAvailableSM(needLocal);
		if (!(serviceManager.isRegistered() || serviceManager
				.isRegisterInProgress())) {
			serviceManager = reRegisterServiceManager(needLocal, serviceManager);
		}
		if (serviceManager == null) {
			throw new NoServiceManagerFoundException();
		}
		return serviceManager;
	}

	public PDFgServiceManager reRegisterServiceManager(boolean needLocal,
			PDFgServiceManager serviceManager) {
		// Any failure during re-registration falls back to a fresh weighted choice.
		try {
			reRegisterServiceManager(serviceManager);
			if (!(serviceManager.isRegistered() || serviceManager
					.isRegisterInProgress())) {
				serviceManager = getAvailableSM(needLocal);
			}
		} catch (Exception e) {
			serviceManager = getAvailableSM(needLocal);
		}
		return serviceManager;
	}

	/**
	 * Walks enabled managers in list order and takes the first one whose current weight is
	 * positive and at least its successor's, once the decrement call reports success. For example,
	 * with weights 3 and 1 the first is taken; with 1 and 3 the second is taken because it is last
	 * and positive. When the last is reached with weight zero, all weights are reset and the
	 * choice restarts.
	 */
	public PDFgServiceManager getAvailableSM(boolean needLocal) {
		if (pdfgServiceManagers.isEmpty()) {
			throw new NoServiceManagerFoundException();
		}
		
		// Otherwise a local-only request falls through to every enabled manager, local ones
		// included.
		if (needLocal && supportsLocalSM && localSMEnabled) {
			return getLocalSM();
		}
		
		List<PDFgServiceManager> currentSms;
		currentSms = new ArrayList<PDFgServiceManager>();
		for (PDFgServiceManager serviceManager : pdfgServiceManagers) {
			if (serviceManager.isEnabled()) {
				currentSms.add(serviceManager);
			}
		}
		// Throws when every listed manager is disabled.
		if (currentSms.isEmpty()) {
			throw new NoServiceManagerFoundException();
		}
		int length = currentSms.size();
		
		for (int j = 0; j < length; j++) {
			PDFgServiceManager serviceManager = currentSms.get(j);
			if (serviceManager.getCurrentWeight() > 0) {
				// For the last manager, a lost decrement is tried once more; after that the choice
				// restarts, resetting weights first if it has dropped to zero.
				if (j >= length - 1) {
					if (serviceManager.getCurrentWeight() > 0) {
						boolean updated = serviceManager.decrementCurrentWeight(serviceManager
								.getCurrentWeight());
						if (!updated) {
							if (serviceManager.getCurrentWeight() > 0) {
								updated = serviceManager
										.decrementCurrentWeight(serviceManager
												.getCurrentWeight());
								if (!updated) {
									if (serviceManager.getCurrentWeight() <= 0) {
										resetAllCurrentWeights();
										return getAvailableSM(needLocal);
									} else {
										return getAvailableSM(needLocal);
									}
								} else {
									return serviceManager;
								}
							} else {
								resetAllCurrentWeights();
								return getAvailableSM(needLocal);
							}
						} else {
							return serviceManager;
						}
					} else {
						resetAllCurrentWeights();
						return getAvailableSM(needLocal);
					}

				}
				PDFgServiceManager nextServiceManager = currentSms
						.get(j + 1);
				if (nextServiceManager != null && serviceManager.getCurrentWeight() >= nextServiceManager
						.getCurrentWeight()) {
					boolean updated = serviceManager
							.decrementCurrentWeight(serviceManager
									.getCurrentWeight());
					if (updated) {
						return serviceManager;
					} else {
						// Another thread changed this weight first, so the next manager is tried.
						continue;
					}
				}
			} else {
				if (j == length - 1) {
					resetAllCurrentWeights();
					return getAvailableSM(needLocal);
				}
			}
		}
		throw new NoServiceManagerFoundException();
	}

	/**
	 * Resets every listed manager, disabled ones included, each under its own monitor.
	 */
	private void resetAllCurrentWeights() {
		for (PDFgServiceManager serviceManager : pdfgServiceManagers) {
			synchronized (serviceManager) {
				serviceManager.resetCurrentWeight();
			}
		}
	}

	/**
	 * Takes the first local manager in list order whatever its enabled flag; it is returned at
	 * once at weight zero, or else after a decrement succeeds, retrying until one does.
	 */
	private PDFgServiceManager getLocalSM() {
		final List<PDFgServiceManager> currentSms = new ArrayList<PDFgServiceManager>();
		currentSms.addAll(pdfgServiceManagers);

		for (PDFgServiceManager serviceManager : currentSms) {
			if (serviceManager.isLocal()) {
				while (true) {
					int currentWeight = serviceManager.getCurrentWeight();
					if (currentWeight == 0) {
						return serviceManager;
					}
					boolean updated = serviceManager
							.decrementCurrentWeight(currentWeight);
					if (updated) {
						return serviceManager;
					}
				}
			}
		}
		throw new ServiceManagerNotFoundException(PDFgServiceManagerHelper.LOCALHOST);
	}

	/**
	 * @param seed
	 *            the seed to set
	 */
	public void setSeed(String seed) {
		this.seed = seed;
	}

	/**
	 * The session id from the service is decrypted with the private key and read as a long. A
	 * random long becomes the auth token, encrypted with the session id's decimal string, and both
	 * are stored on the manager. A null input or a failed decrypt leaves it unregistered.
	 */
	protected void createSMAuthToken(byte[] encryptedSessionId,
			PDFgServiceManager serviceManager) {
		if (encryptedSessionId == null) {
			return;
		}
		final byte[] decryptedSessionId = PDFgCryptoUtils.rsaDecrypt(
				encryptedSessionId, this.privateKey);
		if (decryptedSessionId != null) {
			Long sessionId = PDFgCryptoUtils.byteToLong(decryptedSessionId);
			String sessionIdStr = String.valueOf(sessionId);

			long authToken = PDFgCryptoUtils.generateRandom();
			String authTokenStr = String.valueOf(authToken);
			String encryptedAuthToken = PDFgCryptoUtils.encrypt(authTokenStr,
					sessionIdStr);
			serviceManager.setRegisterState(encryptedAuthToken, sessionIdStr);
		}
	}

	/**
	 * Registers the BouncyCastle provider and makes a 2048-bit RSA pair; if the algorithm or
	 * provider is missing, the error is logged and the old keys, null at first, are kept.
	 */
	public void generateKeyPair() {
		KeyPairGenerator keyPairGenerator = null;
		try {
			PDFgCryptoUtils.addBCProvider();
			keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
			keyPairGenerator.initialize(KEY_SIZE, new SecureRandom());
			KeyPair keyPair = keyPairGenerator.generateKeyPair();
			this.privateKey = keyPair.getPrivate();
			this.publicKey = keyPair.getPublic();
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			CFLogs.SERVER_LOG.error(e);
		}
	}

	public static class NoServiceManagerFoundException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}

	
	public static class ServiceManagerNotFoundException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		/**
		 * getLocalSM passes "localhost" here.
		 */
		public String host = "";	
		
		public ServiceManagerNotFoundException(String host){
			this.host = host;
		}
	}
	
	/**
	 * Thrown when a Standard license already has one enabled manager; addServiceManager catches it
	 * and adds the new manager disabled.
	 */
	public static class UnsupportedServiceManagerexception extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Thrown only after every manager has been disabled and the Standard counter zeroed.
	 */
	public static class InconsistentServiceManagerStateException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}
}

/*
 * Stand-in for the ColdFusion server's ServiceBase: the life cycle of a service and the
 * XML serialization of its settings (java.beans.XMLEncoder/XMLDecoder). It listens to its
 * ConfigMaps: a change stores the settings.
 */
package coldfusion.server;

import coldfusion.log.CFLogs;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public abstract class ServiceBase implements ConfigMapListener {

	private static final Set<String> startedInThisJvm = new HashSet<String>();

	private boolean firstLoad;
	private boolean enableWatch;
	private File watchFile;

	public void start() throws ServiceException {
		synchronized (startedInThisJvm) {
			firstLoad = startedInThisJvm.add(getClass().getName());
		}
		load();
	}

	public void stop() throws ServiceException {
	}

	public void load() throws ServiceException {
	}

	public void store() throws ServiceException {
	}

	public boolean isFirstLoad() {
		return firstLoad;
	}

	public void setEnableWatch(boolean enableWatch) {
		this.enableWatch = enableWatch;
	}

	public void setWatchFile(File watchFile) {
		this.watchFile = watchFile;
	}

	public void configMapChanged(ConfigMap map) {
		try {
			store();
		} catch (ServiceException e) {
			CFLogs.SERVER_LOG.error(e);
		}
	}

	protected Object deserialize(File file) throws IOException {
		try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)), null,
				e -> { throw new IllegalStateException(e); })) {
			return decoder.readObject();
		}
	}

	protected void serialize(Object settings, File file) throws ServiceException {
		try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)))) {
			encoder.setExceptionListener(e -> { throw new IllegalStateException(e); });
			encoder.writeObject(settings);
		} catch (IOException | RuntimeException e) {
			throw new ServiceException(e);
		}
	}

	protected void serialize(Object settings, File file, boolean broadcast, Object key, Object value, Object oldValue)
			throws ServiceException {
		serialize(settings, file);
	}
}

/*
 * Stand-in for the ColdFusion server's ConfigMap: a Hashtable of settings that tells its
 * listener on put, remove and setChanged.
 */
package coldfusion.server;

import java.util.Hashtable;

public class ConfigMap extends Hashtable {
	private static final long serialVersionUID = 1L;

	private transient ConfigMapListener listener;

	public void init(ConfigMapListener listener, String name) {
		this.listener = listener;
	}

	public void setConfigMapListener(ConfigMapListener listener) {
		this.listener = listener;
	}

	public void setChanged() {
		if (listener != null) {
			listener.configMapChanged(this);
		}
	}

	@Override
	public synchronized Object put(Object key, Object value) {
		Object old = super.put(key, value);
		setChanged();
		return old;
	}

	@Override
	public synchronized Object remove(Object key) {
		Object old = super.remove(key);
		setChanged();
		return old;
	}
}

/*
 * Stand-in for the ColdFusion server's FelixUtil: stopping a bundle unregisters its service.
 */
package coldfusion.server.felix;

import coldfusion.log.CFLogs;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public final class FelixUtil {

	private FelixUtil() {
	}

	public static void stopBundle(String bundleName, BundleContext context, ServiceRegistration registration) {
		if (registration != null) {
			try {
				registration.unregister();
			} catch (IllegalStateException e) {
				// already unregistered
			}
		}
		CFLogs.SERVER_LOG.info("Stopped bundle " + bundleName);
	}
}

/*
 * Stand-in for the ColdFusion server's FeatureRouter: allows a feature unless the edition
 * lacks it (Standard lacks server monitoring).
 */
package coldfusion.featurerouter;

import coldfusion.runtime.ApplicationException;
import coldfusion.server.ServiceFactory;

public final class FeatureRouter {
	private static final FeatureRouter instance = new FeatureRouter();

	private FeatureRouter() {
	}

	public static FeatureRouter getInstance() {
		return instance;
	}

	public boolean isFeatureAllowed(String feature) {
		return !(ServiceFactory.getLicenseService().isStandard() && EFRConstants.server_monitoring_and_api.equals(feature));
	}

	public void allowFeature(String feature, String tagName, Object context) {
		if (!isFeatureAllowed(feature)) {
			throw new FeatureNotAllowedException(feature, tagName);
		}
	}

	public static class FeatureNotAllowedException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String feature;
		public String tagName;

		public FeatureNotAllowedException(String feature, String tagName) {
			this.feature = feature;
			this.tagName = tagName;
		}
	}
}

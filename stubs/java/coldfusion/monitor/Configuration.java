/*
 * Stand-in for the ColdFusion server's monitor Configuration: the monitor settings.
 */
package coldfusion.monitor;

public final class Configuration {
	public static final Configuration INSTANCE = new Configuration();

	private final MonitorSettings monitorSettings = new MonitorSettings();

	private Configuration() {
	}

	public MonitorSettings getMonitorSettings() {
		return monitorSettings;
	}

	public static class MonitorSettings {
		private volatile boolean monitoringEnabled;

		public boolean isMonitoringEnabled() {
			return monitoringEnabled;
		}

		public void setMonitoringEnabled(boolean monitoringEnabled) {
			this.monitoringEnabled = monitoringEnabled;
		}
	}
}

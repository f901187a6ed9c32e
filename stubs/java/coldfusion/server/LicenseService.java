/*
 * Stand-in for the ColdFusion server's licence service. No serial number is installed, so it
 * answers the free Developer edition. Only a test's own call to setEdition gives another one.
 */
package coldfusion.server;

public class LicenseService {
	public static final String DEVELOPER = "Developer";
	public static final String STANDARD = "Standard";
	public static final String ENTERPRISE = "Enterprise";

	private volatile String edition = DEVELOPER;

	public String getEdition() {
		return edition;
	}

	// for tests only
	public void setEdition(String edition) {
		this.edition = edition;
	}

	public boolean isDeveloper() {
		return DEVELOPER.equals(edition);
	}

	public boolean isStandard() {
		return STANDARD.equals(edition);
	}
}

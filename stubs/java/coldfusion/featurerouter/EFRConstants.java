/*
 * Stand-in for the ColdFusion server's EFRConstants: names of the features an edition may lack.
 */
package coldfusion.featurerouter;

public final class EFRConstants {
	public static final String pdf_generation = "pdf_generation";
	public static final String server_monitoring_and_api = "server_monitoring_and_api";

	private EFRConstants() {
	}
}

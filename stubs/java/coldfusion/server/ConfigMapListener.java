/*
 * Stand-in for the ColdFusion server: what a ConfigMap tells of its changes.
 */
package coldfusion.server;

public interface ConfigMapListener {

	void configMapChanged(ConfigMap map);
}

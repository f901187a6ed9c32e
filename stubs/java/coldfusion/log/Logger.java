/*
 * Stand-in for the ColdFusion server's Logger, over java.util.logging.
 */
package coldfusion.log;

import java.util.logging.Level;

public class Logger {
	private final java.util.logging.Logger logger;

	public Logger(String name) {
		this.logger = java.util.logging.Logger.getLogger(name);
	}

	public void error(Object message) {
		if (message instanceof Throwable) {
			logger.log(Level.SEVERE, String.valueOf(((Throwable) message).getMessage()), (Throwable) message);
		} else {
			logger.severe(String.valueOf(message));
		}
	}

	public void error(String message, Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}

	public void warn(String message, Throwable t) {
		logger.log(Level.WARNING, message, t);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void debug(String message) {
		logger.fine(message);
	}

	public void applog(String severity, String application, String message) {
		applog(severity, application, message, null);
	}

	public void applog(String severity, String application, String message, Throwable t) {
		logger.log("error".equalsIgnoreCase(severity) ? Level.SEVERE : Level.INFO, application + ": " + message, t);
	}
}

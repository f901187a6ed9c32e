/*
 * Turns error types reported by the PDF service into server-log entries. For conversion and
 * verification errors it also throws exceptions that tell the caller whether to register again,
 * retry or stop. Each type string is uppercased and matched against the constants below. Its log
 * text comes from the resource bundle keyed by that type, with the url filled in for types whose
 * messages take it. handleRegisterError throws none of its own exceptions, while
 * handleConversionError throws for most types, and a status code of 408 wins over any type.
 */
package coldfusion.document.webkit;

import coldfusion.document.DocumentProcessTimeOutException;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.RequestMonitor;
import coldfusion.util.RB;

public class PDFgErrorHandler {

	/**
	 * Bundle key for the generic registration message, used when a type has no text of its own.
	 */
	private static final String REGISTRATION_ERROR_NEW = "REGISTRATION_ERROR_NEW";
	private static final String REASON = ".Reason: ";
	public static String UNSUPPORTED_ACTION = "UNSUPPORTED_ACTION";
	public static String SESSION_GENERATE_ERROR = "SESSION_GENERATE_ERROR";
	public static String FAILED_REGISTRATION = "FAILED_REGISTRATION";
	public static String REGISTRATION_FAILED = "REGISTRATION_FAILED";
	public static String ERROR_DURING_INIT = "ERROR_DURING_INIT";
	public static String SERVER_AUTH_FAILED = "SERVER_AUTH_FAILED";
	public static String NO_REGISTER_ENTRY = "NO_REGISTER_ENTRY";
	public static String SERVICEMGR_BUSY = "SERVICEMGR_BUSY";
	public static String QUEUE_WAITING_TIMEOUT = "QUEUE_WAITING_TIMEOUT";
	public static String FAILED_CONNECTING_SERVICE = "FAILED_CONNECTING_SERVICE";
	public static String NO_CONVERSIONDATA = "NO_CONVERSIONDATA";
	public static final String VERIFY_ERROR = "VERIFY_ERROR";
	public static final String CONVERSION_TIMEOUT = "CONVERSION_TIMEOUT";
	public static final String ERROR_PDF_CONVERSION = "ERROR_PDF_CONVERSION";
	
	/**
	 * A conversion response with this status code is treated as a request timeout before the type
	 * is looked at.
	 */
	public static int TIMEOUT_ERROR_CODE = 408;

	public PDFgErrorHandler() {
	}

	/**
	 * A non-null type always logs and throws, and the exception text is the type, a space and the
	 * url; a null type returns with no effect.
	 */
	public static void handleVerifyError(String type, String url) {
		if (type != null) {
			CFLogs.SERVER_LOG.error(type);
			throw new ConnectionVerificationFailedException(type+" "+url);
		}
	}
	
	public static void handleRegisterError(int code, String type, String url) {
		if (type != null) {
			// Uppercasing lets a lower-case type such as unsupported_action still match the
			// constants.
			type = type.toUpperCase();
			
			if (type.equals(UNSUPPORTED_ACTION)) {
				CFLogs.SERVER_LOG.error(RB.getString(PDFgErrorHandler.class, type));
			} else if (type.equals(SESSION_GENERATE_ERROR) || type.equals(FAILED_REGISTRATION) ||
					type.equals(REGISTRATION_FAILED) || type.equals(ERROR_DURING_INIT) 
					) {
				CFLogs.SERVER_LOG.error(RB.getString(PDFgErrorHandler.class, type, url));			
			} else {
				// An unknown type tries its own bundle entry first; when that lookup returns null
				// or throws, the log line is the generic text plus the url, then .Reason: and the
				// raw type.
				try {
					String msg = RB.getString(PDFgErrorHandler.class, type);
					if(msg != null) {
						CFLogs.SERVER_LOG.error(msg);
					} else {
						CFLogs.SERVER_LOG.error(RB.getString(PDFgErrorHandler.class, REGISTRATION_ERROR_NEW) + url 
								+REASON+type);
					}				
				}catch (Exception e) {
					CFLogs.SERVER_LOG.error(RB.getString(PDFgErrorHandler.class, REGISTRATION_ERROR_NEW) + url 
							+REASON+type);
				}
			}
		}
	}

	/**
	 * Returns normally only for a null type with a code other than 408, or for UNSUPPORTED_ACTION
	 * and NO_CONVERSIONDATA, which are only logged.
	 */
	public static void handleConversionError(int code, String type, String url, PDFgServiceManager serviceMgr) {
		if (code == TIMEOUT_ERROR_CODE) {
			throw new DocumentProcessTimeOutException(RequestMonitor.getRequestTimeout());
		}
		if (type != null) {
			type = type.toUpperCase();
			if (type.equals(UNSUPPORTED_ACTION)) {
				CFLogs.SERVER_LOG.error(RB.getString(PDFgErrorHandler.class, type));
			} else {
				// Authentication or missing-registration failures ask the caller to register with
				// the service manager again.
				if (type.equals(SERVER_AUTH_FAILED) 
						|| type.equals(NO_REGISTER_ENTRY)) {
					CFLogs.SERVER_LOG.error(RB.getString(PDFgErrorHandler.class, type, url));
					throw new ServiceManagerReRegisterException(RB.getString(PDFgErrorHandler.class, type, url), url);
				} else if (type.equals(SERVICEMGR_BUSY) 
						|| type.equals(QUEUE_WAITING_TIMEOUT) 
						|| type.equals(FAILED_CONNECTING_SERVICE)
						|| type.equals(ERROR_PDF_CONVERSION)) {
					// Busy, queue-timeout, connection and conversion failures map to a retry
					// exception carrying the same message and url.
					CFLogs.SERVER_LOG.error(RB.getString(PDFgErrorHandler.class, type, url));
					throw new ServiceManagerRetryException(RB.getString(PDFgErrorHandler.class, type, url), url);
				} else if (type.equals(NO_CONVERSIONDATA)) {
					CFLogs.SERVER_LOG.error(RB.getString(PDFgErrorHandler.class, type));
				}
				else if (type.equals(CONVERSION_TIMEOUT)) {
					// The message is built once so the log and the exception carry the same text.
					String tmp = RB.getString(PDFgErrorHandler.class, type, url);
					CFLogs.SERVER_LOG.error(tmp);
					throw new ServiceManagerConversionException(tmp);
				}
				else {
					// Any other type is logged from its bundle entry when that lookup succeeds,
					// and it always ends in a conversion exception whose message is the uppercased
					// type itself.
					try {
						String msg = RB.getString(PDFgErrorHandler.class, type);
						
						CFLogs.SERVER_LOG.error(msg);			
					}catch (Exception e) {}
					throw new ServiceManagerConversionException(type, url);
				}
			}
		}
	}

	/**
	 * Callers read the message and url from the public fields; the constructor does not pass them
	 * to the superclass.
	 */
	public static class ServiceManagerRetryException extends ApplicationException {

		private static final long serialVersionUID = 1L;
		public String message = "", url = "";

		public ServiceManagerRetryException(String message, String url) {
			this.message = message;
			this.url = url;
		}
	}

	public static class ServiceManagerReRegisterException extends ApplicationException {

		private static final long serialVersionUID = 1L;
		public String message = "", url = "";

		public ServiceManagerReRegisterException(String message, String url) {
			this.message = message;
			this.url = url;
		}
	}

	public static class ServiceManagerConversionException extends ApplicationException {

		private static final long serialVersionUID = 1L;
		public String message = "", url = "";
		/**
		 * Set only by the Throwable constructor, which also copies that cause's message.
		 */
		public Throwable e;

		public ServiceManagerConversionException(String message) {
			super();
			this.message = message;
		}
		public ServiceManagerConversionException(String message,String url) {
			this.message = message;
			this.url = url;
		}

		public ServiceManagerConversionException(Throwable e, String url) {
			super();
			this.e = e;
			this.message = e.getMessage();
			this.url = url;
		}

	}

	public static class ConnectionVerificationFailedException extends ApplicationException {

		private static final long serialVersionUID = 1L;
		/**
		 * The default text comes from the VERIFY_ERROR bundle entry; the String constructor
		 * replaces it after this initializer has run.
		 */
		public String msg = RB.getString(this, VERIFY_ERROR);

		public ConnectionVerificationFailedException() {
			super();
		}

		public ConnectionVerificationFailedException(String msg) {
			this.msg = msg;
		}

	}

}

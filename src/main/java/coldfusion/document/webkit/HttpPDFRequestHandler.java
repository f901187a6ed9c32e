/*
 * Sends form-encoded HTTP requests to a PDFg service manager: POSTs to its URL to register,
 * unregister or request a PDF conversion, and a GET to the URL plus "/verify" to check that it can
 * be reached. Every method first rejects a null manager or a null URL with
 * PDFgServiceManagerSetupException. Each builds its own HttpClient and closes it in a finally
 * block. A non-200 status goes to the PDFgErrorHandler method for that operation. Registration
 * sends this server's id and public key and returns the raw response body, and conversion sends
 * the id, the manager's auth token and the request document.
 */
package coldfusion.document.webkit;

import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * Helper class to make HTTP requests to the ServiceManager
 * Supports the register, unregister, verify & convert operations 
 *
 */
public class HttpPDFRequestHandler {
	//Message keys
	private static final String SERVICE_MANAGER_REGISTER = "SERVICE_MANAGER_REGISTER";
	/**
	 * Resource-bundle keys looked up through RB for log and error messages.
	 */
	private static final String SERVICE_MANAGER_UNREGISTER = "SERVICE_MANAGER_UNREGISTER";
	private static final String SERVICE_MANAGER_CONFIG_ERROR = "SERVICE_MANAGER_CONFIG_ERROR";
	private static final String CONVERSION_SUCCESS = "CONVERSION_SUCCESS";
	
	
	/*
	 * fields in the requests
	 */
	private static final String ACTION = "action";
	/**
	 * Form field names posted to the service manager by the methods below.
	 */
	private static final String SERVERID = "serverid";
	private static final String AUTHTOKEN = "authtoken";
	private static final String PUBLICKEY = "publickey";
	
	/*
	 * these values are added in the "action" field
	 */
	private static final String REGISTER = "register";
	/**
	 * Values sent in the action field to choose the operation.
	 */
	private static final String UNREGISTER = "unregister";
	private static final String CONVERT = "convert";
	
	/*
	 * Conversion request document
	 */
	private static final String CONVERSION_REQUEST = "conversionrequest";
	
	/*
	 * verify request
	 */
	public static final String VERIFY = "verify";

	/**
	 * Read once when the class loads, defaulting to 60000, and used as milliseconds in
	 * registration's RequestConfig. A non-numeric property value makes Integer.parseInt throw
	 * during class initialization.
	 */
	private static final int CONNECTION_REQUEST_TIMEOUT = Integer.parseInt(System.getProperty("coldfusion.pdfg.connectionTimeout", "60000"));

	
	/*
	 * Here we make the HTTP request for the PDF generation
	 * Returns the PDF generated in a byte stream
	 * @param serviceManager - The PDFgServiceManager to use for conversion
	 * @param conversionRequest - The conversion request document 
	 */
	public static ByteArrayOutputStream requestPDFGeneration(PDFgServiceManager serviceManager , String conversionRequest)
	{
		
		// A missing manager and a missing URL both fail with the same configuration-error message
		// before any client is created.
		if(serviceManager == null)
			throw new PDFgServiceManagerSetupException(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_CONFIG_ERROR));
		String url = serviceManager.getURL();
		if(url == null)
			throw new PDFgServiceManagerSetupException(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_CONFIG_ERROR));
		ByteArrayOutputStream byteOut = null;
		// A new client is built for each call and closed in finally, so no connection state
		// carries over between conversions.
		CloseableHttpClient httpclient = HttpClientBuilder.create().build();
		HttpPost post = new HttpPost(url);
		// The posted form holds action=convert, serverid, authtoken, conversionrequest and engine.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
		nameValuePairs.add(new BasicNameValuePair(ACTION, CONVERT));
		nameValuePairs.add(new BasicNameValuePair(SERVERID, PDFgServiceManagerHelper.serverId));
		nameValuePairs.add(new BasicNameValuePair(AUTHTOKEN, serviceManager.getAuthToken()));
		nameValuePairs.add(new BasicNameValuePair(CONVERSION_REQUEST, conversionRequest));
		nameValuePairs.add(new BasicNameValuePair("engine", serviceManager.getEngine()));
		InputStream in = null;
		try
		{
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(post);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// When the status is not 200, the reason phrase is handed to handleConversionError,
			// and byteOut stays null if that handler returns rather than throws.
			if(statusCode != HttpStatus.SC_OK)
			{
				String errorMessage = statusLine.getReasonPhrase();
				PDFgErrorHandler.handleConversionError(statusCode,errorMessage , url, serviceManager);
			}
			else
			{
				CFLogs.SERVER_LOG.debug(RB.getString(HttpPDFRequestHandler.class, CONVERSION_SUCCESS));
				HttpEntity resEntity = response.getEntity();
				// Only a body whose whole Content-Type value equals application/pdf, ignoring
				// case, is read. Any other value, including one with parameters, leaves byteOut
				// null.
				Header contentTypeHeader = resEntity.getContentType();
				String contentType = null;
				if(contentTypeHeader != null)
					contentType = contentTypeHeader.getValue();
				if(contentType != null && contentType.equalsIgnoreCase("application/pdf"))
				{
					in = resEntity.getContent();
					if(in != null)
					{
						byteOut = new ByteArrayOutputStream();
						int bytesInBuf = 0;
						// The body is copied in 5120-byte chunks until read returns -1.
						byte buf[] = new byte[5120];
						while((bytesInBuf = in.read(buf)) != -1)
							byteOut.write(buf, 0, bytesInBuf);
					}
				}
			}
		}
		catch(IOException e)
		{
			// Any IOException, from encoding through reading, is logged with the URL and rethrown
			// as ServiceManagerRetryException.
			CFLogs.SERVER_LOG.error(e.getMessage()+" "+url);
			throw new PDFgErrorHandler.ServiceManagerRetryException(e.getMessage(),url);
		}
		finally
		{
			// Failures while closing are only logged, so they neither hide an earlier exception
			// nor replace the result.
			try
			{
				if (in != null) {
					in.close();
				}
				
				httpclient.close();
			}
			catch(IOException e)
			{
				CFLogs.SERVER_LOG.error(e.getMessage()+" "+url);
			}
		}
		// Null here means the status was not 200, the type was not PDF, or the entity had no
		// content stream.
		return byteOut;
	}
	
	/*
	 * Do the registration with the ServiceManager and return the EncryptedSessionKey
	 * Returns the EncryptedSessionKey sent back by the ServiceManager
	 * @param PDFgServiceManager to register with
	 */
	public static byte[] registerPDFgServiceManager(PDFgServiceManager serviceManager)
	{
		// Stays null on a non-200 status, on an IOException, or when the response has no content
		// stream.
		byte[] encryptedSessionId = null;
		if(serviceManager == null)
			throw new PDFgServiceManagerSetupException(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_CONFIG_ERROR));
		String url = serviceManager.getURL();
		if(url == null)
			throw new PDFgServiceManagerSetupException(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_CONFIG_ERROR));
		CloseableHttpClient httpclient = HttpClientBuilder.create().build();
		HttpPost post = new HttpPost(url);

		// One timeout value covers waiting for a pooled connection, connecting, and waiting
		// between socket reads.
		RequestConfig requestConfig = RequestConfig.custom()
			.setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT)
			.setConnectTimeout(CONNECTION_REQUEST_TIMEOUT)
			.setSocketTimeout(CONNECTION_REQUEST_TIMEOUT)
			.build();

		post.setConfig(requestConfig);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair(ACTION, REGISTER));
		nameValuePairs.add(new BasicNameValuePair(SERVERID, PDFgServiceManagerHelper.serverId));
		// Sends this server's public key, fetched from the helper singleton, alongside its server
		// id and engine.
		nameValuePairs.add(new BasicNameValuePair(PUBLICKEY, PDFgServiceManagerHelper.getInstance().getPublicKey()));
		nameValuePairs.add(new BasicNameValuePair("engine", serviceManager.getEngine()));
		InputStream in = null;
		ByteArrayOutputStream byteOut = null;
		try
		{
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(post);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Registration errors are passed to handleRegisterError with the status code, reason
			// phrase and URL.
			if(statusCode != HttpStatus.SC_OK)
			{
				String reasonPhrase = statusLine.getReasonPhrase();
				PDFgErrorHandler.handleRegisterError(statusCode,reasonPhrase,url);
			}
			else
			{
				CFLogs.SERVER_LOG.info(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_REGISTER,url));
				HttpEntity resEntity = response.getEntity();
				in = resEntity.getContent();
				if(in != null)
				{
					byteOut = new ByteArrayOutputStream();
					int bytesInBuf = 0;
					// The entire body is read whatever its content type, 16 bytes at a time, and
					// returned as raw bytes.
					byte buf[] = new byte[16];
					while((bytesInBuf = in.read(buf)) != -1)
						byteOut.write(buf, 0, bytesInBuf);
					encryptedSessionId = byteOut.toByteArray();
				}
			}
		}
		catch(IOException e)
		{
			// IOExceptions are only logged here, so the caller receives null and no exception.
			CFLogs.SERVER_LOG.error(e.getMessage()+" "+url);
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
				if(byteOut != null)
					byteOut.close();
				
				httpclient.close();
			}
			catch(IOException e)
			{
				CFLogs.SERVER_LOG.error(e.getMessage()+" "+url);
			}
		}
		return encryptedSessionId;
	}
	
	/*
	 * Does the unregisteration work
	 * @param PDFgServiceManager to unregister from
	 */
	public static void unregisterPDFgServiceManager(PDFgServiceManager serviceManager)
	{
		if(serviceManager == null)
			throw new PDFgServiceManagerSetupException(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_CONFIG_ERROR));
		String url = serviceManager.getURL();
		if(url == null)
			throw new PDFgServiceManagerSetupException(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_CONFIG_ERROR));
		CloseableHttpClient httpclient = HttpClientBuilder.create().build();
		HttpPost post = new HttpPost(url);
		// Unregistration posts only the action and the server id.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair(ACTION, UNREGISTER));
		nameValuePairs.add(new BasicNameValuePair(SERVERID, PDFgServiceManagerHelper.serverId));
		try
		{
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(post);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if(statusCode != HttpStatus.SC_OK)
			{
				String reasonPhrase = statusLine.getReasonPhrase();
				// Unregistration failures go through the same handler as registration failures.
				PDFgErrorHandler.handleRegisterError(statusCode,reasonPhrase,url);
			}
			else
				CFLogs.SERVER_LOG.info(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_UNREGISTER,url));
		}
		catch(IOException e)
		{
			// With no return value, an I/O failure here is visible only in the server log.
			CFLogs.SERVER_LOG.error(e.getMessage()+" "+url);
		}
		finally
		{
			try
			{
				httpclient.close();
			}
			catch(IOException e)
			{
				CFLogs.SERVER_LOG.error(e.getMessage()+" "+url);
			}
		}
	}
	
	/*
	 * Verifies the connection to a ServiceManager
	 * @param PDFgServiceManager to verify
	 */
    public static boolean verifyPDFgServiceManager(PDFgServiceManager serviceManager)
	{
    	boolean verified = false;
		if(serviceManager == null)
			throw new PDFgServiceManagerSetupException(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_CONFIG_ERROR));
		String url = serviceManager.getURL();
		if(url == null)
			throw new PDFgServiceManagerSetupException(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_CONFIG_ERROR));
		
		if(!url.endsWith("/"))
			url = url+'/';
		url = url + VERIFY;
		
		CloseableHttpClient httpclient = HttpClientBuilder.create().build();
		HttpGet get = new HttpGet(url);
		try
		{
			// This GET sets no RequestConfig, so the client's default timeouts apply.
			HttpResponse response = httpclient.execute(get);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if(statusCode != HttpStatus.SC_OK)
			{
				String reasonPhrase = statusLine.getReasonPhrase();
				// If handleVerifyError returns instead of throwing, verified stays false.
				PDFgErrorHandler.handleVerifyError(reasonPhrase,url);
			}
			else
				verified = true;
		}
		catch(Exception e)
		{
			// Catching Exception also catches runtime exceptions thrown by handleVerifyError
			// above, so every failure leaves as ConnectionVerificationFailedException carrying the
			// original message.
			CFLogs.SERVER_LOG.error(e.getMessage()+" "+url);
			throw new PDFgErrorHandler.ConnectionVerificationFailedException(e.getMessage());
		}
		finally
		{
			try
			{
				httpclient.close();
			}
			catch(IOException e)
			{
				CFLogs.SERVER_LOG.error(e.getMessage()+" "+url);
			}
		}
		// True only when the verify endpoint answered with status 200.
		return verified;
	}

}

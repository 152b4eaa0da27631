/*
 * Static HTTP helpers that let a collector service talk to its backend: protobuf request/response
 * calls, GET downloads, PUT uploads with retries, and probes for connectivity and session
 * validity. Message calls first go through isServiceConnected, which reads shared volatile flags
 * and timestamps and, at most once per HTTP_CHECK_TIMEOUT, pings the backend and checks or
 * recreates the session through tryReconnect. HTTP 401/403/407 responses and IO failures are
 * routed to connectionFailed, which may reset that shared state, probe again, and decide whether a
 * request is retried. Connections are opened through openConnection or openSecureConnection, which
 * install a JVM-wide proxy Authenticator first and attach the session cookie when asked. Listeners
 * added with addListener hear when a message call succeeds after one that did not.
 */
package com.welbezo.bugtale.service.net;

import com.google.common.base.Strings;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.MessageLite;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.intf.bridge.ServiceBridge;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.manager.log.LogManager;
import com.welbezo.common.consts.NetConstants;
import com.welbezo.common.messages.ServiceServletProto;
import com.welbezo.common.util.IOUtil;
import com.welbezo.common.util.date.DateUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetUtils {
	protected final static Logger logger = LoggerFactory.getLogger(NetUtils.class);


	private final static String HTTP_DEFAULT_REQUEST_METHOD = "POST";
	private final static String HTTP_GET_REQUEST_METHOD = "GET";
	
	
	private final static int MAX_UPLOAD_RETRIES = 5;	

	/**
	 * Read from configuration once, when the class is initialised; later config changes do not
	 * affect connections opened here.
	 */
	private final static int HTTP_READ_TIMEOUT = ServiceConfigHelper.getHttpReadTimeout();
	/**
	 * Minimum gap between backend probes in isServiceConnected; calls within this window that need
	 * a probe get false without touching the network.
	 */
	private final static int HTTP_CHECK_TIMEOUT = 10000; // 10 seconds
	private final static int TEST_CONNECTION_TIMEOUT = 3000;
	private final static int TEST_SESSION_TIMEOUT = 3000;
	/**
	 * Sentinel for "no recognised HTTP error", which connectionFailed(int, ...) treats as not a
	 * failure.
	 */
	private final static int HTTP_INVALID_ERROR_CODE = -1;

	/**
	 * Value sent as the session cookie by addSessionToRequest; while null, requests carry no
	 * session cookie.
	 */
	private static volatile String sessionId = null;
	
	/**
	 * Guards the re-probe and reset of the four connectivity fields below so only one thread
	 * reconnects at a time; reads outside the lock rely on volatile.
	 */
	private static final Object serviceConnectedLock = new Object();
	private static volatile boolean serviceConnected = false;
	private static volatile boolean hasInternetConnection = false;
	/**
	 * Time of the last completed probe; zero forces the next isServiceConnected call that needs a
	 * probe to run one at once.
	 */
	private static volatile long onlineLastCheckTime = 0;
	/**
	 * When tryReconnect last marked the service connected; connectionFailed compares it with the
	 * time a failure was seen.
	 */
	private static volatile long connectionEstablishedTime = 0;
	
	private final static String PROXY_USER_PROPERTY = "https.proxyUser";
	private final static String PROXY_PASS_PROPERTY = "https.proxyPassword";
	
	private final static String S3_CONN_TEST_URL_PROPERTY = "takipi.s3.connection.test.url";
	
	private final static boolean COOKIE_MANAGER_ENABLED = false;
	
	private static final String DEFAULT_S3_CONNECTION_TEST_URL = "https://storage.example/ConnectionTest";
	
	/**
	 * Set once by initAuthenticator; volatile so the unlocked null check there sees the published
	 * instance.
	 */
	private static volatile Authenticator auth = null;

	/**
	 * Listeners get an event each time setLastMessageSent moves from not-sent to sent.
	 */
	public static void addListener(PropertyChangeListener listener) {
		prorperyChangeSupporter.addListener(listener);
	}

	/**
	 * Installs a JVM-wide cookie handler accepting cookies from every host; a null store makes
	 * CookieManager use its default in-memory store.
	 */
	public static void initCookieManager() {
		CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookieManager);
	}
	
	public static void shutdown() {
	}

	public static void setSessionId(String val) {
		sessionId = val;
	}

	public static String getSessionId() {
		return sessionId;
	}

	/**
	 * Fire-and-forget form: no response is parsed, the session cookie is added and no retries are
	 * made.
	 */
	public static void httpRequestWithMessage(String link, AbstractMessageLite message) {
		httpRequestWithMessage(link, message, null, null);
	}
	
	public static <T extends MessageLite> T httpRequestWithMessage(String link, AbstractMessageLite message, Class<T> returnType,
			MessageLite.Builder builder) {
		return httpRequestWithMessage(link, message, returnType, builder, true);
	}

	/**
	 * Retries default to zero in this and the other short overloads, so only the eight-argument
	 * form can retry.
	 */
	private static <T extends MessageLite> T httpRequestWithMessage(String link, AbstractMessageLite message, Class<T> returnType,	MessageLite.Builder builder, boolean addSession) {
		return httpRequestWithMessage(link, message, returnType, builder, addSession, 0, false, false);
	}

	public static <T extends MessageLite> T httpRequestWithMessage(String link, AbstractMessageLite message, Class<T> returnType,	MessageLite.Builder builder, boolean addSession, boolean passSessionCheck) {
		return httpRequestWithMessage(link, message, returnType, builder, addSession, 0, passSessionCheck, false);
	}
	
	/**
	 * Sends message by POST and parses the reply into builder; throws ServiceNotConnectedException
	 * when the connectivity check fails, and IllegalStateException for open, HTTP or parse
	 * failures. With retries above zero, a 401/403/407 that connectionFailed judges recoverable is
	 * retried recursively, for example retries 2 allows up to three requests.
	 */
	public static <T extends MessageLite> T httpRequestWithMessage(String link, AbstractMessageLite message, Class<T> returnType,	MessageLite.Builder builder, boolean addSession, int retries, boolean passSessionCheck, boolean allowMissingEndpoint) {
		// Stays false on every exception path, so the finally block records a failed send.
		boolean isSent = false;
		try {
			if (!isServiceConnected(addSession, passSessionCheck)) {
				if (ServiceConfigHelper.isVerboseLogging()) {
					logger.error("Passing over send message to {}. Service is not connected to BE.", link);
				}
				handleConnectionFailure(link, message, returnType, builder, addSession, retries);
				throw new ServiceNotConnectedException();
			}			
			
			URLConnection conn;
			try {
				conn = openConnection(link, addSession);
			} catch (IOException e) {
				logger.error("Error opening connection to: {} (add session: {}).", link, addSession, e);
				throw new IllegalStateException(e);
			}
			
			// The cast assumes link is an http or https URL; another scheme fails here with
			// ClassCastException outside the inner catch.
			HttpURLConnection urlConnection = (HttpURLConnection) conn;
			String requestMethod = HTTP_DEFAULT_REQUEST_METHOD;
			try {
				urlConnection.setRequestMethod(requestMethod);
				urlConnection.setUseCaches(false);
			} catch (ProtocolException e) {
				logger.error("Error setting connection protocol to {}.", requestMethod, e);
			}
	
			try {
				if (message != null) {
					sendMessageBytesToLink(message, conn, urlConnection);
				}
				
				int responseCode = urlConnection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					// A 404 counts as a successful send when the caller allows a missing endpoint,
					// and null is returned.
					if (responseCode == HttpURLConnection.HTTP_NOT_FOUND && allowMissingEndpoint) {
						logger.warn("Endpoint not found: {}.", link);
						isSent = true;
						return null;
					}		
					
					logger.error("HTTP error {} received when sending message to: {}.", responseCode, link);
					// Drains the error body before deciding on a retry so the connection can be
					// reused.
					handleIOError(conn);
					
					// connectionFailed is evaluated first, so the shared connectivity state may be
					// reset and re-probed even when no retries remain.
					if (connectionFailed(responseCode, addSession, passSessionCheck) && (retries > 0)) {					
						T retryResult = httpRequestWithMessage(link, message, returnType, builder, addSession, retries - 1, passSessionCheck, allowMissingEndpoint);
						isSent = true;
						return retryResult;
					} else {
						throw new IllegalStateException();
					}						
				} else {
					T result = getMessageReturnedFromLink(returnType, builder, conn);
					isSent = true;
					return result;
				}
			} catch (Throwable e) {
				if (connectionFailed(e, link, conn)) {
					throw new IllegalStateException("Error connecting to " + link, e);
				} else if (e instanceof ClassCastException) {
					logger.error("Can't convert to {} response from: {} ({}: {}).", returnType, link, e.getClass().getSimpleName(), e.getMessage());
					throw new IllegalStateException(e);
				} else {
					logger.error("Unexpected error sending message to: {} ({}: {}).", link, e.getClass().getSimpleName(), e.getMessage());
					throw new IllegalStateException(e);
				}
			}						
		} finally {
			// Runs on every exit, including the recursive retry paths, so the outermost call
			// records the final outcome.
			setLastMessageSent(isSent);
		}		
	}
		
	/**
	 * Fires only on a false-to-true transition: success, success, failure, success fires two
	 * events; a failure always resets the flag.
	 */
	private static void setLastMessageSent(boolean isSent) {
		if (isSent) {
			if (!isLastMessageSent.getAndSet(true)) {
				prorperyChangeSupporter.notifyMessageSent();
			}
		} else {		
			isLastMessageSent.set(false);
		}
	}
	
	/**
	 * Safe for non-HTTP connections and for responses with no error body, where es stays null and
	 * nothing is read.
	 */
	public static void handleIOError(URLConnection conn) {
		InputStream es = null;

		if (conn instanceof HttpURLConnection) {
			HttpURLConnection urlConn = (HttpURLConnection) conn;
			es = urlConn.getErrorStream();
		}

		if (es != null) {
			try {
				// Drain the error stream so the connection can be reused
				while (es.read() > -1) {
				
				}
			} catch (IOException e) {
				logger.error("Unable to close input stream.", e);
			} finally {
				IOUtil.closeQuietly(es);
			}
		}
	}
	
	/**
	 * Clears the session first; the new id is expected to be stored during registration, and
	 * settings returned with it are pushed to the service bridge.
	 */
	public static void recreateSession() {
		
		setSessionId(null);
		
		ServiceServletProto.PRegisterFacelessServiceResult result = ServiceManager.getInstance().registerService(true, null);
		
		if ((result != null) && (result.hasFacelessSettings())) {
			ServiceBridge.updateSettings(result.getFacelessSettings()); ;
		}
	}
	
	/**
	 * Returns null rather than throwing when the service is not connected or the connection cannot
	 * be opened; callers must check for null.
	 */
	public static URLConnection tryGetOpenConnection(String link) {
		try {
			if (!isServiceConnected(true, false)) {
				if (ServiceConfigHelper.isVerboseLogging()) {
					logger.error("Passing over open connection to {}. Service is not connected to BE.", link);
				}
				return null;
			}			
			URLConnection conn = openConnection(link, true);
			return conn;
		} catch (IOException e) {
			logger.error("Error opening connection to: {}.", link, e);
			return null;
		}
		
		
	}

	/**
	 * GET without a session cookie; any status of 400 or more becomes an IOException after the
	 * error body is drained, while lower non-200 codes are read as content.
	 */
	public static byte[] downloadBytes(String urlString) throws Exception {

		HttpURLConnection conn = openSecureConnection(urlString, false);

		String requestMethod = HTTP_GET_REQUEST_METHOD;
			
		conn.setRequestMethod(requestMethod);
		conn.setUseCaches(false);

		InputStream is = null;

		try {
			int responseCode = conn.getResponseCode();
			// Codes below 400 are not rejected here, so redirect bodies are returned as data.
			if (responseCode >= 400) {
				handleIOError(conn);
				throw new IOException("Error: " + responseCode + " message: " + conn.getResponseMessage());
			}

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			is = conn.getInputStream();
			IOUtils.copy(is, os);
			return os.toByteArray();
		}
		catch (Exception e) {
			// Logged here and rethrown, so callers such as hasS3Connection see the original
			// exception.
			logger.error("Error downloading bytes from {}",urlString,e);
			throw e;
		} finally {
			IOUtil.closeQuietly(is);

		}
	}

	/**
	 * Serialises the message once so Content-Length and the fixed streaming length match exactly;
	 * for a 128-byte message both are 128.
	 */
	private static void sendMessageBytesToLink(AbstractMessageLite message, URLConnection conn, HttpURLConnection urlConnection)
			throws IOException {
		
		byte[] outputBytes = message.toByteArray();
				
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Length", Integer.toString(outputBytes.length));
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		// Must be set before getOutputStream; it makes the body stream directly instead of
		// buffering it whole in memory.
		urlConnection.setFixedLengthStreamingMode(outputBytes.length);

		OutputStream outputStream = null;

		try {
			// Opening the output stream is what connects; it can throw ConnectException, which the
			// caller's catch maps to a connection failure.
			outputStream = conn.getOutputStream();
			outputStream.write(outputBytes);
		} finally {
			IOUtil.closeQuietly(outputStream);
		}
	}

	/**
	 * Opening the input stream forces the response to be read even when no reply is wanted; null
	 * is returned when builder or returnType is null or when build fails, and only a type mismatch
	 * throws.
	 */
	private static <T extends MessageLite> T getMessageReturnedFromLink(Class<T> returnType, MessageLite.Builder builder, URLConnection conn)
			throws IOException {
		
		InputStream is = null;
		
		try {
			is = conn.getInputStream();

			if (builder == null) {
				return null;
			}

			// Merges into the caller's builder, so a builder reused across calls carries fields
			// from earlier replies.
			builder.mergeFrom(is);

			if (returnType == null) {
				return null;
			}

			MessageLite message;
			
			try {
				message = builder.build();
			}
			catch (Exception e) {
				logger.error("Unable to build response proto of type {}.", builder.getClass().getSimpleName(), e);
				return null;
			}
						
			return returnType.cast(message);
		} finally {
			IOUtil.closeQuietly(is);
		}

	}

	// General uploading method for upload of byte arrays or files
	private static void uploadStream(String urlString, StreamFactory streamFactory) throws Exception {

		// Up to MAX_UPLOAD_RETRIES attempts, each with a fresh stream from the factory because a
		// consumed stream cannot be rewound; only IOExceptions are retried, any other exception
		// ends the upload at once.
		InputStream inputStream = null;

		// Used only in the failure log message.
		int bytes = streamFactory.size();
		int retries = 0;
		IOException lastIOException = null;
		
		while (retries < MAX_UPLOAD_RETRIES) {
			try {
				inputStream = streamFactory.create();
				tryUploadStream(urlString, inputStream);
				return;
			} catch (Exception e) {
				
				if (e instanceof IOException) {
					
					retries++;
					
					// Without verbose logging only the last of the five failures is logged.
					if (ServiceConfigHelper.isVerboseLogging() || retries == MAX_UPLOAD_RETRIES) {
						logger.error("Attempt {}/{} to upload {} bytes to {} failed.", retries, MAX_UPLOAD_RETRIES, bytes, urlString);
						logger.error("IO exception", e);						
					}
					lastIOException = (IOException) e;
				} else {
					// Includes IllegalStateException from FileStreamFactory when the file cannot
					// be opened, so a missing file is not retried.
					throw e;
				}
			} finally {
				IOUtil.closeQuietly(inputStream);
				inputStream = null;
			}
		}
		
		// Reached only after every attempt failed with an IOException, so the last one is
		// rethrown.
		if (lastIOException != null) {
			throw lastIOException;
		}
	}

	// Uploads the stream to urlString with an HTTP PUT
	private static void tryUploadStream(String urlString, InputStream inputStream) throws MalformedURLException, Exception {

		// Sends the stream as a PUT without a session cookie; any status other than 200 becomes an
		// IOException that uploadStream counts as a retryable failure.
		HttpURLConnection httpCon = openSecureConnection(urlString, false);

		OutputStream output = null;
		try {
			httpCon.setDoOutput(true);
			httpCon.setRequestMethod("PUT");
			httpCon.setUseCaches(false);

			output = httpCon.getOutputStream();
			IOUtils.copy(inputStream, output);

			int responseCode = httpCon.getResponseCode();

			if (responseCode != 200) {
				handleIOError(httpCon);
				throw new IOException("Error: " + responseCode + " message: "
						+ httpCon.getResponseMessage());
			}
		}
		catch (Exception e) {
			logger.error("Error upload stream to {}", urlString, e);
			throw e;
		} finally {
			IOUtil.closeQuietly(output);
		}
	}

	public static void uploadBytes(String urlString, File file) throws Exception {
		uploadStream(urlString, new FileStreamFactory(file));
	}

	public static void uploadBytes(String urlString, byte[] bytes) throws Exception {
		uploadStream(urlString, new ByteArrayStreamFactory(bytes));
	}
	
	/**
	 * Sends the session as a cookie header and does nothing when there is no session yet.
	 */
	private static void addSessionToRequest(URLConnection conn) {
		
		if (sessionId == null) {
			return;
		}
		
		conn.setRequestProperty(NetConstants.COOKIE_REQUEST_PROPERTY, NetConstants.SESSION_COOKIE_NAME + "=" + sessionId);
	}

	/**
	 * Every connection path starts here or in openSecureConnection, so the proxy authenticator is
	 * always installed before the first request.
	 */
	private static URLConnection openConnection(String link, boolean addSession) throws MalformedURLException, IOException {

		initAuthenticator();

		URL url = new URL(link);

		URLConnection conn = url.openConnection();
		
		// Only the read timeout is set; the connect timeout stays at the platform default unless
		// callers such as hasInternetConnection override it.
		conn.setReadTimeout(HTTP_READ_TIMEOUT);

		if (addSession) {
			addSessionToRequest(conn);
		}

		return conn;
	}

	/**
	 * Same steps as openConnection plus a verbose debug log; the cast to HttpURLConnection fails
	 * for non-HTTP URLs.
	 */
	private static HttpURLConnection openSecureConnection(String link, final boolean addSession) throws MalformedURLException, IOException {

		initAuthenticator();

		URL url = new URL(link);

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		if (ServiceConfigHelper.isVerboseLogging()) {
			logger.debug("openSecureConnection: {}", link);
		}

		conn.setReadTimeout(HTTP_READ_TIMEOUT);

		if (addSession) {
			addSessionToRequest(conn);
		}

		return conn;
	}
	
	/**
	 * Produces a new stream per upload attempt and reports the payload size for logging.
	 */
	private static interface StreamFactory {
		
		public InputStream create();
		
		public int size(); 
	}
	
	protected static class FileStreamFactory implements StreamFactory {
		
		private final File file;
		
		protected FileStreamFactory(File file) {
			this.file = file;
		}
		
		@Override
		public int size() {
			
			// The long length is narrowed to int; the value feeds only the upload log message.
			return (int)file.length();
		}
		
		@Override
		public InputStream create() {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	
	protected static class ByteArrayStreamFactory implements StreamFactory {
		
		private final byte[] bytes;
		
		protected ByteArrayStreamFactory(byte[] bytes) {
			this.bytes = bytes;
		}
		
		@Override
		public InputStream create() {
			// Each call wraps the same array, so every retry re-sends the bytes from the start.
			return new ByteArrayInputStream(bytes);
		}
		
		@Override
		public int size() {
			return bytes.length;
		}
	}
	
	/**
	 * Reads the flag only, with no probe and no throttling, so it may report false while a
	 * reconnect is pending.
	 */
	public static boolean fastIsServiceConnected() {
		return serviceConnected;
	}

	
	private static <T extends MessageLite> void handleConnectionFailure(String link, AbstractMessageLite message, Class<T> returnType, MessageLite.Builder builder, boolean addSession, int retries) {
	}
	
	/**
	 * Returns whether a request that failed with this code is worth retrying; only 401, 403 and
	 * 407 count, any other code, including -1, returns false without touching shared state.
	 */
	private static boolean connectionFailed(int responseCode, boolean sessionNeeded, boolean passSessionCheck) {
		if (		(responseCode == HttpURLConnection.HTTP_FORBIDDEN)
				|| 	(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
				||	(responseCode ==  HttpURLConnection.HTTP_PROXY_AUTH)
			) {
			long currentTime = DateUtil.nowMillis();
			if (!serviceConnected) {
				// Not connected already, so a probe, throttled by isServiceConnected, decides.
				return isServiceConnected(sessionNeeded, passSessionCheck);
			}
			else {
				// Re-checked under the lock because another thread may have reset or
				// re-established the connection meanwhile.
				synchronized (serviceConnectedLock) {
					if (!serviceConnected) {
						return isServiceConnected(sessionNeeded, passSessionCheck);
					}
					else if (connectionEstablishedTime >= currentTime) {
						return true;
					}
					else {
						// Clears all connectivity state, including the check time, so the probe
						// below runs at once instead of waiting out HTTP_CHECK_TIMEOUT.
						hasInternetConnection = false;
						serviceConnected = false;
						onlineLastCheckTime = 0;
						connectionEstablishedTime = 0;
						if (!isServiceConnected(sessionNeeded, passSessionCheck)) {
							logger.error("Problem re-registering collector with backend; stopping retries.");
							return false;
						}
						return true;
					}					
				}
			}
		} else {
			return false;
		}
	}
		
	/**
	 * Logs through this class's logger.
	 */
	public static boolean connectionFailed(Throwable e, String link, URLConnection conn) {
		return connectionFailed(e, link, conn, logger);
	}
	
	/**
	 * Classifies an exception as a connection failure: every IOException returns true and also
	 * drives the shared state through connectionFailed(int, ...), whose answer is ignored here;
	 * anything else returns false. A null logger suppresses the messages.
	 */
	public static boolean connectionFailed(Throwable e, String link, URLConnection conn, Logger logger) {
		// Checked first because ConnectException is itself an IOException; it is treated like a
		// 401 so the shared state is reset and re-probed.
		if (e instanceof ConnectException) {
			if (logger != null) {
				logger.error("Error connecting to: {} ({}: {}).", link, e.getClass().getName(), e.getMessage());
			}
			handleIOError(conn);
			connectionFailed(HttpURLConnection.HTTP_UNAUTHORIZED, true, false);
			return true;
		} else if (e instanceof IOException) {
			if (logger != null) {
				logger.error("IO error connecting to: {} ({}: {}).", link, e.getClass().getName(), e.getMessage());
			}
			handleIOError(conn);
			
			// A read timeout is also treated as 401; other IOExceptions are mapped from their
			// message text.
			int httpError = (e instanceof SocketTimeoutException) ? HttpURLConnection.HTTP_UNAUTHORIZED : HTTP_INVALID_ERROR_CODE;
			
			if (httpError == HTTP_INVALID_ERROR_CODE) {
				httpError = convertIOExceptionToHTTPError((IOException)e);
			}
			
			connectionFailed(httpError, true, false);
			return true;
		} else {
			return false;
		}
	}
	
	//Parses messages like: Server returned HTTP response code: 407 for URL: <url>
	private static int convertIOExceptionToHTTPError(IOException e) {
		
		// Only plain IOException instances are parsed, not subclasses. For "Server returned HTTP
		// response code: 407 for URL: x", "HTTP" is found, " 40" is found at the space before 407,
		// and charAt(index+3) is '7', giving 407; 404 or 500 yield -1.
		if (!e.getClass().equals(IOException.class)) {
			return HTTP_INVALID_ERROR_CODE;
		}
		
		String msg = e.getMessage();
		
		if (msg == null) {
			return HTTP_INVALID_ERROR_CODE;
		}
		
		int httpIndex = msg.indexOf("HTTP");
		
		if (httpIndex == -1) {
			return HTTP_INVALID_ERROR_CODE;
		}
						
		int errorCodeIndex = msg.indexOf(" 40", httpIndex);
		
		if (errorCodeIndex == -1) {
			return HTTP_INVALID_ERROR_CODE;
		}
		
		// Requires a character after the three-digit code, so a message ending right after "407"
		// is not parsed.
		if (msg.length() < errorCodeIndex+5) {
			return HTTP_INVALID_ERROR_CODE;
		}
		
		char errorType = msg.charAt(errorCodeIndex+3);
		
		switch(errorType) {
		
		case '1':
			return HttpURLConnection.HTTP_UNAUTHORIZED;
		case '3':
			return HttpURLConnection.HTTP_FORBIDDEN;
		case '7':
			return HttpURLConnection.HTTP_PROXY_AUTH;
		}
			
		return HTTP_INVALID_ERROR_CODE;		
	}
				
	/**
	 * Fast path: true when connected, or when connectivity is known and no session is needed.
	 * Otherwise probes at most once per HTTP_CHECK_TIMEOUT; for example, with the last check at
	 * 1000 ms a call at 8000 ms returns false, one at 12000 ms probes.
	 */
	private static boolean isServiceConnected(boolean sessionNeeded, boolean passSessionCheck) {
				
		if ((!serviceConnected) && ((!hasInternetConnection) || (sessionNeeded))) {
			
			long currentTime = DateUtil.nowMillis();
			
			if (currentTime - onlineLastCheckTime > HTTP_CHECK_TIMEOUT) {
				synchronized (serviceConnectedLock) {
					// Double-checked under the lock so concurrent callers that queued behind a
					// probe reuse its outcome instead of probing again.
					if ((serviceConnected) || currentTime - onlineLastCheckTime <= HTTP_CHECK_TIMEOUT) {
						return serviceConnected;
					}
					
					boolean backedServiceConnected = serviceConnected;
					boolean backedHasInternetConnection = hasInternetConnection;
					
					boolean connectionResult = tryReconnect(sessionNeeded, passSessionCheck);
					
					if (
								(backedServiceConnected != serviceConnected)
							||
								(backedHasInternetConnection != hasInternetConnection)
						) {
						logger.info("Backend connectivity status changed (has connectivity: {}; collector session valid: {}).", hasInternetConnection, serviceConnected);
					}
					
					// A session-skipping probe leaves the check time unchanged, so the next full
					// check is not throttled by it.
					if (!passSessionCheck) {
						onlineLastCheckTime = currentTime;
					}

					return connectionResult;
				}
			} else {
				return false;
			}
		} else {
			return true;
		}		
	}

	/**
	 * Must be called under serviceConnectedLock. A failed ping returns false without clearing
	 * hasInternetConnection; only the reset in connectionFailed clears it.
	 */
	private static boolean tryReconnect(boolean sessionNeeded, boolean passSessionCheck) {
		if (!hasInternetConnection()) {
			return false;
		}	
		
		hasInternetConnection = true;
		
		// Connectivity alone satisfies the caller; serviceConnected is left unchanged.
		if (passSessionCheck) {
			return true;
		}
			
		// Re-registers when the current session is rejected; if that still yields no valid
		// session, the result depends only on whether a session was required, and the service is
		// not marked connected.
		if (!hasSession()) {
			recreateSession();					
			if (!hasSession()) {
				return !sessionNeeded;
			}
		} else {
			logger.info("Collector successfully re-connected to backend using previous session.");
		}
		
		serviceConnected = true;
		
		connectionEstablishedTime = DateUtil.nowMillis();				
		
		return true;
	}
	
	/**
	 * Pings the backend with 3-second connect and read timeouts and needs a 200 status plus at
	 * least one body byte; any error, including other codes below 400, returns false.
	 */
	public static boolean hasInternetConnection() {
		
		InputStream in = null;
		
		try {
			HttpURLConnection conn = (HttpURLConnection) openConnection(BackendConstants.PING_CONNECTION_URL, false);
			
			conn.setConnectTimeout(TEST_CONNECTION_TIMEOUT);
			conn.setReadTimeout(TEST_CONNECTION_TIMEOUT);
			
			int responseCode = conn.getResponseCode();
			if (responseCode >= 400) {
				logger.error("HTTP error {} received when sending message to: {}.", responseCode, BackendConstants.PING_CONNECTION_URL);
				handleIOError(conn);
				return false;
			}
			
			in = conn.getInputStream();
			boolean validErrorCode = (conn.getResponseCode() == HttpURLConnection.HTTP_OK);
			
			if (!validErrorCode) {
				return false;
			}
			
			boolean hasInput = (in.read() > -1);
						
			return hasInput; 
		} catch (Throwable e) {
			logger.error("Unable to ping backend: {}", BackendConstants.PING_CONNECTION_URL, e);		
			return false;
		}	
		finally {
			IOUtil.closeQuietly(in);
		}
	}

	/**
	 * Any exception from the test download counts as no connection and is logged through the
	 * backend logger.
	 */
	public static boolean hasS3Connection() {
		
		logger.info("Remote storage service connection URL: {}.", getS3ConnectionTestUrl());
		
		try {
			downloadBytes(getS3ConnectionTestUrl());
			return true;
		} catch (Exception e) {			
			LogManager.getBackendLogger().log("Error connecting to remote storage service.", 4, logger, null, e);
			return false;
		}		
	}
	
	/**
	 * Read on each call, so the system property can be changed at runtime; an empty value falls
	 * back to the default.
	 */
	private static String getS3ConnectionTestUrl() {
		
		String url = System.getProperty(S3_CONN_TEST_URL_PROPERTY);
		
		if (Strings.isNullOrEmpty(url)) {
			return DEFAULT_S3_CONNECTION_TEST_URL;
		} else {
			return url;
		}		
	}
	
	/**
	 * Sends the current session cookie to the check-session URL; a valid session means a 200
	 * status with a non-empty body, anything else returns false.
	 */
	public static boolean hasSession() {
		
		InputStream in = null;
		
		try {
			HttpURLConnection conn = (HttpURLConnection) openConnection(BackendConstants.CHECK_SESSION_URL, true);
			
			conn.setConnectTimeout(TEST_SESSION_TIMEOUT);
			conn.setReadTimeout(TEST_SESSION_TIMEOUT);
			
			int responseCode = conn.getResponseCode();
			if (responseCode >= 400) {
				logger.error("HTTP error {} received when sending message to: {}.", responseCode, BackendConstants.CHECK_SESSION_URL);
				handleIOError(conn);
				return false;
			}
			
			in = conn.getInputStream();
			boolean validErrorCode = (conn.getResponseCode() == HttpURLConnection.HTTP_OK);
			
			if (!validErrorCode) {
				logger.warn("HTTP response wasn't ok. {} received when sending message to: {}.", responseCode, BackendConstants.CHECK_SESSION_URL);
				return false;
			}
			
			// When bytes are already available, read is skipped; otherwise one blocking read
			// decides whether the body is empty.
			boolean hasInput = !((in.available()==0) && (in.read()==-1));
			
			if (!hasInput) {
				logger.warn("HTTP input stream response didn't contain any content when sending message to: {}." , BackendConstants.CHECK_SESSION_URL);
				return false;
			}
			
			return true; 
		} catch (Throwable e) {
			logger.error("Unexpected error sending message to: {}." , BackendConstants.CHECK_SESSION_URL , e);		
			return false;
		}	
		finally {
			IOUtil.closeQuietly(in);
		}
	}
	
	/**
	 * Returns null instead of throwing, so callers must check for null.
	 */
	public static File safeDownload(String loggingIdentifier, String filePrefix, String url) {
		try {
			return download(filePrefix, url);
		} catch (Exception e) {
			logger.error("Error downloading: {} (context: {}).", url, loggingIdentifier, e);
		}
		return null;
	}
	
	private static File download(String filePrefix, String url) throws IOException {
		
		// The temp file is created before the connection and scheduled for deletion at JVM exit,
		// so it lingers until then even if the download fails.
		File tempFile = File.createTempFile(filePrefix, null);
		tempFile.deleteOnExit();
		
		// No status check here: HttpURLConnection.getInputStream throws an IOException for status
		// 400 or above, which ends the download.
		HttpURLConnection conn = (HttpURLConnection) openConnection(url, false);
		
		String requestMethod = HTTP_GET_REQUEST_METHOD;
			
		conn.setRequestMethod(requestMethod);
		conn.setUseCaches(false);

		InputStream is = null;	
		OutputStream os = null;
		
		try {
			
			is = conn.getInputStream();
			os = new FileOutputStream(tempFile);
			IOUtils.copy(is, os);
			
			return tempFile;
		} finally {
			IOUtil.closeQuietly(is);
			IOUtil.closeQuietly(os);
		}
	}
	
	/**
	 * Logs and returns null on any failure.
	 */
	public static <T extends MessageLite> T safeDownloadMessage(String url, Class<T> messageType, MessageLite.Builder builder) {
		try {
			return downloadMessage(url, messageType, builder);
		} catch (Exception e) {
			logger.error("Error downloading: {} (message type: {}).", url, messageType.getSimpleName(), e);
		}
		return null;
	}
	
	/**
	 * Unlike httpRequestWithMessage, this skips the connectivity check and session cookie, and
	 * failures of mergeFrom or build propagate to the caller.
	 */
	public static <T extends MessageLite> T downloadMessage(String url, Class<T> messageType, MessageLite.Builder builder) throws IOException {
		
		HttpURLConnection conn = (HttpURLConnection) openConnection(url, false);
		
		String requestMethod = HTTP_GET_REQUEST_METHOD;
			
		conn.setRequestMethod(requestMethod);
		conn.setUseCaches(false);

		InputStream is = null;	
		
		
		try {
			is = conn.getInputStream();			
			builder.mergeFrom(is);
			MessageLite message = builder.build();			
			return messageType.cast(message);
		} 
		finally {
			IOUtil.closeQuietly(is);
		}	
	}

	/**
	 * Double-checked so the JVM-wide default Authenticator is installed once, replacing any
	 * default already set elsewhere in the process.
	 */
	public static void initAuthenticator() {

		if (auth != null) {
			return;
		}

		synchronized(NetUtils.class) {
			
			if (auth != null) {
				return;
			}
						
			auth = new Authenticator() {
				
				@Override
				public PasswordAuthentication getPasswordAuthentication() {
					
					// Credentials are offered only to proxies; server authentication challenges
					// get none.
					if (getRequestorType() != RequestorType.PROXY) {
						return null;
					}

					// Read from system properties on every challenge, so changed proxy credentials
					// take effect without reinstalling; missing values become empty strings.
					String user = System.getProperty(PROXY_USER_PROPERTY, "");
					String password = System.getProperty(PROXY_PASS_PROPERTY, "");
					
					return new PasswordAuthentication(user, password.toCharArray());
				}
				
			};
			
			Authenticator.setDefault(auth);
		}
	}
	
	/**
	 * Falls back to defaultValue on any failure, such as an unresolvable local host.
	 */
	public static String getLocalHostName(String defaultValue) {	
		try {
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * Declared after the methods but initialised with the other statics at class load, before any
	 * method can use it.
	 */
	private final static PropertyChangeSupporter prorperyChangeSupporter = new PropertyChangeSupporter();
	private final static AtomicBoolean isLastMessageSent = new AtomicBoolean(false);
	
	static class PropertyChangeSupporter {
		
		private PropertyChangeSupport pcs;
			
		public PropertyChangeSupporter() {
			pcs = new PropertyChangeSupport(this);
		}
		
		
		public void addListener(PropertyChangeListener listener) {
			pcs.addPropertyChangeListener(listener);
		}
		
		public void notifyMessageSent() {
			// With null property name and null old and new values, PropertyChangeSupport fires to
			// every listener with no equality check.
			pcs.firePropertyChange(new PropertyChangeEvent(this, null, null, null));
		}
	}
}

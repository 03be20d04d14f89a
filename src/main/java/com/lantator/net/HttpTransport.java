/*
 * Wraps HttpURLConnection for the app's HTTP calls. The http* methods turn a URI, headers and
 * parameters into a request, send it, read the whole body as a string and report the status
 * through an optional HttpReturnCode, and they turn every exception into a TwitterException with
 * CONNECTION_FAILED. Most of them build connections through ConnectionBuilder, which applies the
 * query string, timeouts, headers, method and optional OAuth signature in a fixed order; the
 * create*Request helpers open bare connections instead. Downloads go through downloadFile and
 * streamToFile, optionally on a SaveResourceToLocalStorageTask thread, and close() is the shared
 * quiet cleanup. A static initializer adjusts the process-wide keep-alive setting once, when the
 * class loads.
 */
package com.lantator.net;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.lantator.helper.UCLogger;
import com.lantator.helper.util.Base64;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.net.oauth.OAuthKeys;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class HttpTransport {

	/**
	 * Log tag shared by every UCLogger call in this class, including the ones in the nested
	 * classes.
	 */
	static final String TAG = "TwidroydHttpClient";

	/** Default connect timeout in millisecs. */
	protected static final int connectTimeOutMilliSecs = 15 * 1000;
	/** Default read connection timeout milli seconds. */
	protected static final int timeOutMilliSecs = 10 * 1000;
	/**
	 * Charset name passed to InputStreamReader by toString(InputStream); the URL encoders below
	 * name UTF-8 directly.
	 */
	public static final String URLENCODING = "UTF-8";

	static {
		// Runs once when the class is first loaded, before any request can be built, so the
		// keep-alive property is already in place for the first connection.
		setup();
	}

	/**
	 * Parses the SDK level from the string Build.VERSION.SDK. On API levels below 8 it sets the
	 * JVM-wide http.keepAlive property to false, which affects every URL connection in the
	 * process, not only the ones made here.
	 */
	private static void disableConnectionReuseIfNecessary() {
		// Disable HTTP keep-alive below API level 8
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * Formats a millisecond epoch time for a Last-Modified style header; for example, 0 gives
	 * "Thu, 01-Jan-70 00:00:00 GMT".
	 */
	public static String getTimeForLastModifiedHeader(long lastModifiedTime) {
		// Uses an English locale, the GMT time zone and a two-digit year.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd-MMM-yy HH:mm:ss zzz",
		        Locale.US);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return simpleDateFormat.format(new Date(lastModifiedTime));
	}

	/**
	 * Unlike the method above, this uses the device's default locale and time zone and a numeric
	 * offset. In a UTC zone with an English locale, 0 gives "Thu, 1 Jan 1970 00:00:00 +0000";
	 * other settings change both the names and the offset.
	 */
	public static String getTimeForLastModifiedHeaderForDealbox(long lastModifiedTime) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
		return simpleDateFormat.format(new Date(lastModifiedTime));
	}

	/**
	 * One time setup, run from the static initializer.
	 */
	private static final void setup() {
		disableConnectionReuseIfNecessary();
	}

	/**
	 * Use basic authentication.
	 * 
	 * @param name
	 * @param password
	 * @param connection
	 */
	protected void setBasicAuthentication(String name, String password,
	        URLConnection connection) {
		// The assert runs only when assertions are enabled; otherwise a null part is joined as the
		// text "null". The header value is Base64 of "name:password", so name a and password b
		// encode "a:b".
		assert name != null && password != null : "Need name and password for this method";
		String user = name + ":" + password;
		String encoding = Base64.encode(user);
		connection.setRequestProperty("Authorization", "Basic " + encoding);
	}

	/**
	 * Set Header properties on a URLConnection.
	 * 
	 * @param header
	 * @param connection
	 */
	protected static void setRequestHeaders(Header[] header, URLConnection connection) {
		// A null array adds nothing. Each header goes through setRequestProperty, so a later entry
		// with the same name replaces an earlier one. Only header names are logged, never their
		// values.
		if (null != header)
			for (int i = 0; i < header.length; i++) {
				UCLogger.i(TAG, "Add Header: " + header[i].getName());
				connection.setRequestProperty(header[i].getName(), header[i].getValue());
			}
	}

	/**
	 * Set Header properties on a URLConnection.
	 * 
	 * @param headers
	 * @param connection
	 */
	protected static void setRequestHeaders(Map<String, String> headers, URLConnection connection) {
		// Same as the array form: a null map is ignored, and only keys are logged.
		if (null != headers)
			for (String key : headers.keySet()) {
				UCLogger.i(TAG, "Add Header: " + key);
				connection.setRequestProperty(key, headers.get(key));
			}
	}

	/**
	 * Uses Base64.java to encode keys for basic authentication.
	 * 
	 * @param name
	 * @param password
	 * @return
	 */
	protected String getCredentials(String name, String password) {
		// Returns the same Base64 of "name:password" as setBasicAuthentication, but leaves the
		// "Basic " prefix and the header itself to the caller.
		String up = name + ":" + password;
		return Base64.encode(up);
	}

	/**
	 * Builds a string for multi-part request.
	 * 
	 * @param key
	 * @param value
	 * @param boundary
	 * @return String that will be used in the request to indicate a new part in
	 *         the message.
	 */
	protected static String getMultiPart(String key, String value, String boundary) {
		// Builds one form-data part: a boundary line, the disposition header, a blank line and the
		// value, each ended by CRLF. Key a, value 1 and boundary XY give "--XY", the disposition
		// line with name="a", an empty line and "1". The closing "--XY--" line is not added here.
		String s = "--" + boundary + "\r\n";
		s += "Content-Disposition: form-data; name=\"" + key + "\"\r\n";
		s += "\r\n";
		s += value + "\r\n";
		return s;
	}

	/**
	 * A simple convenience routine to convert an Object... to a HashMap of
	 * strings.
	 * 
	 * @param list
	 * @return
	 */
	public static Map<String, String> asMap(Object... list) {
		// Reads the arguments as alternating keys and values and stores both through toString. For
		// example, asMap("count", 20, "max_id", null) yields only count=20, because pairs with a
		// null key or value are dropped. With assertions off, an odd count fails with
		// ArrayIndexOutOfBoundsException when the last key has no value.
		assert list.length % 2 == 0;
		Map<String, String> map = new HashMap<String, String>(list.length / 2);
		for (int i = 0; i < list.length; i += 2) {
			if (list[i + 1] == null || list[i] == null)
				continue;// skip null object
			map.put(list[i].toString(), list[i + 1].toString());
		}
		return map;
	}

	/**
	 * Convenience routine to read a string from an InputStream.
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	protected static String getStringFromStream(InputStream is) throws IOException {
		// Decodes with the platform default charset and rebuilds the text line by line, so every
		// line ends in LF whatever the server sent: a, CRLF, b comes back as a, LF, b, LF. Closing
		// the reader also closes the given stream.
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = rd.readLine()) != null)
			sb.append(line + "\n");
		rd.close();
		return sb.toString();
	}

	/**
	 * Stream the given input stream to a file.
	 * 
	 * @param is
	 * @param destFile
	 * @throws IOException
	 */
	protected static void streamToFile(InputStream is, String destFile) throws IOException {
		// Overwrites destFile if it exists and copies in 2 KB chunks until read returns -1. The
		// streams are closed in the body and again through close() in finally, which also covers
		// the failure path; close() swallows IOExceptions from the repeated close.
		File f = new File(destFile);
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(f);
			byte[] b = new byte[2048];
			int bytesRead = 1;
			while ((bytesRead = is.read(b)) != -1) {
				fout.write(b, 0, bytesRead);
			}
			is.close();
			fout.flush();
			fout.close();
		} finally {
			close(is);
			close(fout);
		}
	}

	/**
	 * Download a file at the given URI to a local destination.
	 * 
	 * @param uri
	 * @param destFile
	 * @throws IOException
	 */
	public static void downloadFile(String uri, String destFile) throws IOException {
		// Uses ConnectionBuilder with no method, headers or parameters, so the request is a plain
		// GET with 15 s connect and read timeouts. A status of 400 or above makes getInputStream
		// throw, and then no file is written. The disconnect runs either way.
		ConnectionBuilder cb = new ConnectionBuilder(uri);
		HttpURLConnection connection = cb.create();

		try {
			connection.connect();
			InputStream is = connection.getInputStream();
			streamToFile(is, destFile);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Opens the connection and sets only the read timeout. POST, DELETE and PUT get doOutput so
	 * that a body can be written; other methods stay input-only. The method string is passed as
	 * given, and setRequestMethod rejects names HttpURLConnection does not support with
	 * ProtocolException.
	 */
	protected static HttpURLConnection getUrlConnection(String method, String uri)
	        throws IOException, ProtocolException, MalformedURLException {
		URL url = new URL(uri);
		HttpURLConnection connection;
		connection = (HttpURLConnection) url.openConnection();
		connection.setReadTimeout(timeOutMilliSecs);
		if (("POST".equals(method)) || ("DELETE".equals(method)) || ("PUT".equals(method))) {
			connection.setDoOutput(true);
		}
		connection.setRequestMethod(method);
		return connection;
	}

	/**
	 * Thin wrappers over getUrlConnection that only fix the method name; the returned connection
	 * is not yet connected.
	 */
	public static HttpURLConnection createPOSTRequest(String uri) throws ProtocolException,
	        MalformedURLException, IOException {
		return getUrlConnection("POST", uri);
	}

	public static HttpURLConnection createGETRequest(String uri) throws ProtocolException,
	        MalformedURLException, IOException {
		return getUrlConnection("GET", uri);
	}

	public static HttpURLConnection createDELETERequest(String uri) throws ProtocolException,
	        MalformedURLException, IOException {
		return getUrlConnection("DELETE", uri);
	}

	public static HttpURLConnection createPUTRequest(String uri) throws ProtocolException,
	        MalformedURLException, IOException {
		return getUrlConnection("PUT", uri);
	}

	/**
	 * Sign a request with oauth.
	 * 
	 * @param connection
	 * @param oAuthKeys
	 * @return the signed connection
	 * @throws OAuthCommunicationException
	 * @throws OAuthExpectationFailedException
	 * @throws OAuthMessageSignerException
	 */
	protected static HttpURLConnection signRequest(HttpURLConnection connection,
	        OAuthKeys oAuthKeys) throws OAuthMessageSignerException,
	        OAuthExpectationFailedException, OAuthCommunicationException {
		// Creates a fresh consumer from the consumer key and secret on each call and signs the
		// connection in place, so the connection must not be connected yet. No token is set on
		// this consumer before signing.
		DefaultOAuthConsumer consumer = new DefaultOAuthConsumer(oAuthKeys.getConsumerKey(),
		        oAuthKeys.getConsumerSecret());
		consumer.sign(connection);
		return connection;
	}

	/**
	 * Returns null for a null stream, not an empty string. Otherwise it decodes as UTF-8, falling
	 * back to the platform charset only if UTF-8 is reported unsupported, and leaves reading,
	 * trimming and closing to the Reader overload.
	 */
	public static String toString(final InputStream inputStream, final Handler handler) {

		if (inputStream == null) {
			return null;
		}

		InputStreamReader inputStreamReader;
		try {
			inputStreamReader = new InputStreamReader(inputStream, URLENCODING);
		} catch (final UnsupportedEncodingException e) {
			inputStreamReader = new InputStreamReader(inputStream);
		}

		return toString(inputStreamReader, handler);
	}

	protected static String toString(final Reader reader, final Handler handler)
	        throws RuntimeException {

		// Reads one char at a time until -1, then trims leading and trailing whitespace, so a body
		// made only of blank lines comes back as an empty string. An IOException becomes an
		// unchecked RuntimeException, and the reader is closed in every case, which also closes
		// the stream beneath it.
		try {
			final BufferedReader buffReader;
			if (reader instanceof BufferedReader) {
				buffReader = (BufferedReader) reader;
			} else {
				buffReader = new BufferedReader(reader);
			}

			final StringBuilder output = new StringBuilder();

			for (int i = buffReader.read(); i != -1; i = buffReader.read()) {
				output.append((char) i);
			}

			return output.toString().trim();
		} catch (final IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			close(reader);
		}
	}

	/**
	 * Quiet cleanup used by the stream helpers. It first calls a public no-argument flush found by
	 * reflection, so writers and output streams push out buffered data, and it ignores any
	 * exception from that step, including the case where the class has no such method. It then
	 * closes the input, ignoring IOException, and does nothing for null.
	 */
	protected static void close(final Closeable input) {
		if (input != null) {
			try {
				Method method;
				method = input.getClass().getMethod("flush");
				method.invoke(input);
			} catch (Exception e2) {
			}

			try {
				input.close();
			} catch (final IOException ex) {
			}
		}

	}

	/**
	 * X509TrustManager that hands every check to the platform's default X509 trust manager,
	 * looking that manager up again on each call rather than caching it.
	 */
	public static class _FakeX509TrustManager implements X509TrustManager {

		/**
		 * Empty array returned by getAcceptedIssuers when no platform trust manager can be
		 * obtained.
		 */
		private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[] {};

		/**
		 * Initialises a TrustManagerFactory of the default algorithm with a null KeyStore, which
		 * selects the system trust store, and returns the first X509TrustManager it offers.
		 * Factory errors are rethrown wrapped in CertificateException, and a factory with no X509
		 * manager also ends in CertificateException.
		 */
		private static X509TrustManager platformTrustManager() throws CertificateException {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
				        .getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				for (TrustManager tm : tmf.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						return (X509TrustManager) tm;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			throw new CertificateException("No X509TrustManager available");
		}

		/**
		 * Passes the chain and auth type through unchanged, so a rejected chain and a failed
		 * lookup both reach the caller as CertificateException; the server check below works the
		 * same way.
		 */
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
		        throws CertificateException {
			platformTrustManager().checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
		        throws CertificateException {
			platformTrustManager().checkServerTrusted(chain, authType);
		}

		/**
		 * Falls back to the empty array instead of throwing, because this interface method does
		 * not declare CertificateException.
		 */
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			try {
				return platformTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				return _AcceptedIssuers;
			}
		}

		/**
		 * Boolean form of checkClientTrusted. A null or empty chain is false, and the auth type is
		 * taken from the first certificate's key algorithm, for example "RSA" for an RSA key. Any
		 * CertificateException yields false.
		 */
		public boolean isClientTrusted(X509Certificate[] cert) {
			if (cert == null || cert.length == 0) {
				return false;
			}
			try {
				checkClientTrusted(cert, cert[0].getPublicKey().getAlgorithm());
				return true;
			} catch (CertificateException e) {
				return false;
			}
		}

		/**
		 * Same rules as isClientTrusted, applied to the server check.
		 */
		public boolean isServerTrusted(X509Certificate[] cert) {
			if (cert == null || cert.length == 0) {
				return false;
			}
			try {
				checkServerTrusted(cert, cert[0].getPublicKey().getAlgorithm());
				return true;
			} catch (CertificateException e) {
				return false;
			}
		}

	}

	/**
	 * Mutable out-parameter the http* methods fill in. Each stores the status code once the
	 * request has been sent. httpPost also stores the body in response, httpDelete and httpPut
	 * store the status reason phrase, and the others leave response untouched.
	 */
	public static class HttpReturnCode {
		private int returncode;
		private String response;

		public void setReturncode(int returncode) {
			this.returncode = returncode;
		}

		public int getReturncode() {
			return returncode;
		}

		@Override
		public String toString() {
			// Reports only the numeric code, so a 200 reply prints as "200" and the response text
			// never appears here.
			return String.valueOf(returncode);
		}

		public void setResponse(String response) {
			this.response = response;
		}

		public String getResponse() {
			return response;
		}

	}

	/**
	 * Collects URL, query parameters, headers, timeouts, method, OAuth consumer and chunk size,
	 * and create() opens a connection with all of them applied. create() does not connect, so the
	 * caller can still set body flags and the content type before connecting.
	 */
	public static class ConnectionBuilder {

		private String url = "";
		/**
		 * Headers and parameters are held in HashMaps, so they go out in hash order, not in the
		 * order they were added, and a repeated key keeps only its last value.
		 */
		private HashMap<String, String> headers = new HashMap<String, String>();
		private HashMap<String, String> params = new HashMap<String, String>();
		/**
		 * Both timeouts start at connectTimeOutMilliSecs, 15 s. setTimeout changes only the
		 * connect timeout, and setReadTimeout changes only the read timeout.
		 */
		private int connectionTimeout = connectTimeOutMilliSecs;
		private int readTimeout = connectTimeOutMilliSecs;

		private OAuthConsumer consumer;
		private String httpMethod;
		/**
		 * Zero or less keeps the default body handling; a positive value switches create() to
		 * chunked streaming with this chunk size.
		 */
		private int chunkLength = 0;

		/**
		 * URL buffer that create() appends to and never clears. Each builder should therefore be
		 * turned into a connection only once, since a second call would start from the URL already
		 * built.
		 */
		private StringBuilder sb = new StringBuilder();

		public ConnectionBuilder(String url) {
			// A null or empty URL is refused here rather than failing later in new URL.
			if (TextUtils.isEmpty(url)) {
				throw new IllegalArgumentException("url must be not null or empty!");
			}
			this.url = url;
		}

		public ConnectionBuilder addHeader(String key, String value) {
			// Pairs with a null or empty key or value are silently skipped; addParameter below
			// does the same.
			if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
				headers.put(key, value);
			}
			return this;
		}

		public ConnectionBuilder addHeaders(Map<String, String> map) {
			// Copies the map without the per-entry check of addHeader, so empty values pass
			// through; a null map is ignored.
			if (map != null && !map.isEmpty()) {
				this.headers.putAll(map);
			}
			return this;
		}

		public ConnectionBuilder addParameter(String key, String value) {
			if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
				params.put(key, value);
			}
			return this;
		}

		public ConnectionBuilder addParameters(Map<String, String> map) {
			// As with addHeaders, entries are copied unchecked, and a null value here makes
			// URLEncoder.encode throw in create().
			if (map != null && !map.isEmpty()) {
				this.params.putAll(map);
			}
			return this;
		}

		public HttpURLConnection create() throws MalformedURLException, IOException {
			sb.append(url);
			if (!params.isEmpty()) {
				sb.append(url.indexOf('?') < 0 ? '?' : '&');
				for (String key : params.keySet()) {
					sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
					        .append(URLEncoder.encode(params.get(key), "UTF-8")).append('&');
				}
				sb.delete(sb.length() - 1, sb.length());
			}
			URL con_url = new URL(sb.toString());
			HttpURLConnection connection = (HttpURLConnection) con_url.openConnection();

			// Unlike getUrlConnection, this sets both the connect and the read timeout.
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(readTimeout);

			for (String key : headers.keySet()) {
				connection.addRequestProperty(key, headers.get(key));
			}

			// With no method set, the connection keeps HttpURLConnection's default, GET.
			if (!TextUtils.isEmpty(httpMethod)) {
				connection.setRequestMethod(httpMethod);
			}

			// Signing comes after the method is set because an OAuth signature covers the request
			// method and URL. A signing failure is rethrown as an IOException.
			if (consumer != null) {
				try {
					consumer.sign(connection);
				} catch (OAuthMessageSignerException e) {
					throw (IOException) new IOException(e.getMessage()).initCause(e);
				} catch (OAuthExpectationFailedException e) {
					throw (IOException) new IOException(e.getMessage()).initCause(e);
				} catch (OAuthCommunicationException e) {
					throw (IOException) new IOException(e.getMessage()).initCause(e);
				}
			}

			// Chunked mode is set before anything connects, as HttpURLConnection requires for
			// streaming modes.
			if (chunkLength > 0) {
				connection.setChunkedStreamingMode(chunkLength);
			}
			return connection;
		}

		public int getTimeout() {
			return connectionTimeout;
		}

		public void setTimeout(int timeout) {
			this.connectionTimeout = timeout;
		}

		public OAuthConsumer getConsumer() {
			return consumer;
		}

		public void setConsumer(OAuthConsumer consumer) {
			this.consumer = consumer;
		}

		public String getHttpMethod() {
			return httpMethod;
		}

		public void setHttpMethod(String httpMethod) {
			this.httpMethod = httpMethod;
		}

		public int getReadTimeout() {
			return readTimeout;
		}

		public void setReadTimeout(int readTimeout) {
			this.readTimeout = readTimeout;
		}

		public int getChunkLength() {
			return chunkLength;
		}

		public void setChunkLength(int chunkLength) {
			this.chunkLength = chunkLength;
		}

	}

	public static String httpGetString(String uri, Map<String, String> headers,
	        HttpReturnCode returnCode) throws TwitterException {
		String response = null;
		try {
			// Goes through createGETRequest, so only the 10 s read timeout is set. The status is
			// recorded before the body is read; because getInputStream throws for a 4xx or 5xx
			// status, the caller then gets a TwitterException while returnCode already holds the
			// code. The body is returned but not stored in returnCode.
			HttpURLConnection request = HttpTransport.createGETRequest(uri);
			HttpTransport.setRequestHeaders(headers, request);
			request.connect();
			try {
				if (returnCode != null)
					returnCode.setReturncode(request.getResponseCode());
				InputStream is = request.getInputStream();
				response = HttpTransport.getStringFromStream(is);
			} finally {
				request.disconnect();
			}
		} catch (UnknownHostException e) {
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! java.net.UnknownHostException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), TwitterException.CONNECTION_FAILED);
		} catch (IOException e) {
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! IOException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), TwitterException.CONNECTION_FAILED);
		} catch (Exception e) {
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! Exception " + e.toString());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), TwitterException.CONNECTION_FAILED);
		}
		return response;
	}

	public static String httpPost(String uri, Map<String, String> postData,
	        Map<String, String> headers, HttpReturnCode returnCode) throws TwitterException {
		try {
			ConnectionBuilder cb = new ConnectionBuilder(uri);
			cb.setHttpMethod("POST");
			cb.addHeaders(headers);
			// Signing happens inside create(), before the doOutput flag and the content type below
			// are added.
			HttpURLConnection request = cb.create();
			request.setDoOutput(true);
			request.setDoInput(true);

			request.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			// Content-Type is set before connect() because request properties cannot change once
			// the connection is open; the body is written afterwards through getOutputStream,
			// using the platform default charset.
			request.connect();

			StringBuilder sb = new StringBuilder();
			// A null or empty map sends an empty body. Otherwise pairs are joined with '&' in
			// HashMap order and the last '&' is removed. Only values are URL-encoded and keys are
			// appended as given, so status = "hi there" becomes status=hi+there.
			if (postData != null && !postData.isEmpty()) {
				for (String key : postData.keySet()) {
					sb.append(key).append("=")
					        .append(URLEncoder.encode(postData.get(key), "UTF-8")).append('&');
				}
				sb.delete(sb.length() - 1, sb.length());
			}

			OutputStreamWriter wr = new OutputStreamWriter(request.getOutputStream());
			wr.write(sb.toString());
			wr.flush();
			wr.close();

			try {
				if (returnCode != null)
					returnCode.setReturncode(request.getResponseCode());

				// The body is returned and also copied into returnCode's response.
				String response = HttpTransport.getStringFromStream(request.getInputStream());
				if (returnCode != null)
					returnCode.setResponse(response);
				return response;
			} finally {
				request.disconnect();
			}
		} catch (UnknownHostException e) {
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! java.net.UnknownHostException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), TwitterException.CONNECTION_FAILED);
		} catch (IOException e) {
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! IOException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), TwitterException.CONNECTION_FAILED);
		} catch (Exception e) {
			UCLogger.i(TAG, "!!! Exception " + e.toString());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), TwitterException.CONNECTION_FAILED);
		}
	}

	public static String httpPostString(String uri, String postData, Map<String, String> headers,
	        HttpReturnCode returnCode) throws TwitterException {
		try {
			ConnectionBuilder cb = new ConnectionBuilder(uri);
			cb.setHttpMethod("POST");
			cb.addHeaders(headers);
			// Sends postData exactly as given, and a null postData sends an empty body. No
			// Content-Type is set here, so any type has to come from headers. Unlike httpPost,
			// returnCode receives only the status code.
			HttpURLConnection request = cb.create();
			request.setDoOutput(true);
			request.setDoInput(true);

			request.connect();
			OutputStreamWriter wr = new OutputStreamWriter(request.getOutputStream());
			if (postData != null) {
				wr.write(postData);
			}
			wr.flush();
			wr.close();
			request.getOutputStream().close();

			try {
				if (returnCode != null)
					returnCode.setReturncode(request.getResponseCode());
				String response = HttpTransport.getStringFromStream(request.getInputStream());
				return response;
			} finally {
				request.disconnect();
			}
		} catch (UnknownHostException e) {
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! java.net.UnknownHostException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), TwitterException.CONNECTION_FAILED);
		} catch (IOException e) {
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! IOException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), TwitterException.CONNECTION_FAILED);
		} catch (Exception e) {
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! Exception " + e.toString());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), TwitterException.CONNECTION_FAILED);
		}
	}

	public static String httpDelete(String uri, Map<String, String> params,
	        Map<String, String> headers, HttpReturnCode returnCode) throws TwitterException {
		String response = null;
		try {
			// Parameters travel in the query string and no body is written. returnCode gets the
			// status code and the reason phrase, for example 200 and "OK", while the body is
			// returned.
			ConnectionBuilder cb = new ConnectionBuilder(uri);
			cb.setHttpMethod("DELETE");
			cb.addHeaders(headers);
			cb.addParameters(params);
			HttpURLConnection request = cb.create();
			request.setDoInput(true);
			request.connect();

			try {
				if (returnCode != null) {
					returnCode.setReturncode(request.getResponseCode());
					returnCode.setResponse(request.getResponseMessage());
				}
				response = HttpTransport.getStringFromStream(request.getInputStream());
			} finally {
				request.disconnect();
			}
		} catch (UnknownHostException e) {
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! java.net.UnknownHostException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), TwitterException.CONNECTION_FAILED);
		} catch (IOException e) {
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! IOException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), TwitterException.CONNECTION_FAILED);
		} catch (Exception e) {
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! Exception " + e.toString());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), TwitterException.CONNECTION_FAILED);
		}
		return response;
	}

	public static String httpPut(String uri, Map<String, String> params,
	        Map<String, String> headers, HttpReturnCode returnCode) throws TwitterException {
		String response = null;
		try {
			// Same flow as httpDelete with method PUT: parameters go into the query string and no
			// body is sent.
			ConnectionBuilder cb = new ConnectionBuilder(uri);
			cb.setHttpMethod("PUT");
			cb.addHeaders(headers);
			cb.addParameters(params);
			HttpURLConnection request = cb.create();
			request.setDoInput(true);
			request.connect();

			try {
				if (returnCode != null) {
					returnCode.setReturncode(request.getResponseCode());
					returnCode.setResponse(request.getResponseMessage());
				}
				response = HttpTransport.getStringFromStream(request.getInputStream());
			} finally {
				request.disconnect();
			}

		} catch (UnknownHostException e) {
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! java.net.UnknownHostException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), TwitterException.CONNECTION_FAILED);
		} catch (IOException e) {
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! IOException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), TwitterException.CONNECTION_FAILED);
		} catch (Exception e) {
			UCLogger.i(TAG, "!!! Exception " + e.toString());
			UCLogger.printStackTrace(e);
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), TwitterException.CONNECTION_FAILED);
		}
		return response;
	}


	/**
	 * Background thread that saves a resource to targetFileLocation, then calls onDownloadComplete
	 * with that path, or onDownloadError with the exception. Both hooks run on this worker thread,
	 * not on the thread that started it.
	 */
	public static class SaveResourceToLocalStorageTask extends Thread {
		String uri;
		String targetFileLocation;
		private Map<String, String> headers;
		/**
		 * Set only by the four-argument constructor; without it, an asset URI goes to downloadFile
		 * instead of the asset manager.
		 */
		Context ctx = null;

		public SaveResourceToLocalStorageTask(String uri, String targetFileLocation,
		        Map<String, String> headers) {
			this.uri = uri;
			this.targetFileLocation = targetFileLocation;
			this.headers = headers;
		}

		public SaveResourceToLocalStorageTask(Context ctx, String uri, String targetFileLocation,
		        Map<String, String> headers) {
			this.uri = uri;
			this.targetFileLocation = targetFileLocation;
			this.headers = headers;
			this.ctx = ctx;
		}

		/**
		 * Override hooks; their empty bodies mean both outcomes are dropped unless a subclass
		 * overrides them.
		 */
		public void onDownloadError(Exception e) {

		}

		public void onDownloadComplete(String path) {

		}

		@Override
		public void run() {
			try {
				UCLogger.i(TAG, "Download URI: " + uri);
				if (ctx != null && uri != null && uri.startsWith("file:///android_asset")) {
					// copy a bundled asset to the target file
					AssetManager assetManager = ctx.getAssets();
					InputStream is = assetManager.open(uri.replaceAll("file:///android_asset/",
					        ""));

					streamToFile(is, targetFileLocation);
				} else {
					HttpTransport.downloadFile(uri, targetFileLocation);
				}
				onDownloadComplete(targetFileLocation);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				onDownloadError(e);

			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				onDownloadError(e);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				onDownloadError(e);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				onDownloadError(e);
			} catch (IOException e) {
				e.printStackTrace();
				onDownloadError(e);
			} catch (Exception e) {
				e.printStackTrace();
				onDownloadError(e);
			}
		}
	}

	/**
	 * Get response
	 * 
	 * @param resEntity
	 * @return
	 */

	public static String getResponse(HttpEntity resEntity) {
		// Reads an HttpClient entity fully as UTF-8 text, unwrapping it first when
		// Content-Encoding is exactly "gzip" or "deflate", compared case-sensitively. Any
		// exception or OutOfMemoryError during the read, including one caused by a null entity,
		// yields "", because response is set only after the loop finishes. The entity is consumed
		// in finally so that its content is released.
		String response = "";
		InputStreamReader is = null;
		int init = 1024;
		StringBuffer sb = new StringBuffer(init);

		try {

			if ((resEntity.getContentEncoding() != null)
			        && resEntity.getContentEncoding().getValue().equals("gzip")) {
				is = new InputStreamReader(new GZIPInputStream(resEntity.getContent()), "UTF-8");
			} else if ((resEntity.getContentEncoding() != null)
			        && resEntity.getContentEncoding().getValue().equals("deflate")) {
				is = new InputStreamReader(new InflaterInputStream(resEntity.getContent()),
				        "UTF-8");
			} else {
				is = new InputStreamReader(resEntity.getContent(), "UTF-8");
			}

			// Read response into a buffered stream
			char[] buff = new char[init];
			int cnt;
			// Asks for at most 1023 chars per read into the 1024-char buffer; the loop ends when
			// read returns -1 at the end of the stream.
			while ((cnt = is.read(buff, 0, init - 1)) > 0) {
				sb.append(buff, 0, cnt);
			}
			response = sb.toString();

		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			{
				try {
					if (is != null)
						is.close();
					if (resEntity != null)
						resEntity.consumeContent();

				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		// The full body goes to the info log, so a large response makes a long log entry.
		UCLogger.i(TAG, "getResponse: " + response);

		return response;
	}
}

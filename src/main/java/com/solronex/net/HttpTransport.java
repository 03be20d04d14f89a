/*
 * Static HTTP helpers: GET, form POST, raw-body POST and PUT requests that return the response
 * body as text, plus downloading a URL to a file on a background thread. Except for GET, which
 * goes through openConnection3, request methods build their connection with HttpRequestBuilder.
 * Each then connects, optionally records status in a caller-supplied ResponseStatus, reads the
 * body with readString, and disconnects in a finally block. Failures in the four request methods
 * are logged and rethrown as the declared exception with code 1 and the URL in its message. A
 * static initializer turns off keep-alive on old Android releases when the class loads.
 */
package com.solronex.net;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.solronex.helper.LogHelper;
import com.lantator.net.api.twitter.TwitterException;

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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class HttpTransport {
	/**
	 * Out-parameter that the request methods fill in; toString gives only the numeric code. What
	 * responseMessage holds depends on the method: postForm stores the response body, postBody and
	 * put store the HTTP reason phrase, and get leaves it unset.
	 */
	public static class ResponseStatus
	{
		
		private int responseCode;
		private String responseMessage;

		public void setResponseCode(int responseCode) {
			this.responseCode = responseCode;
		}

		public int getResponseCode() {
			return responseCode;
		}

		@Override
		public String toString() {
			return String.valueOf(responseCode);			
		}

		public void setResponseMessage(String responseMessage) {
			this.responseMessage = responseMessage;			
		}

		public String getResponseMessage() {
			return responseMessage;			
		}
		
	}
	/**
	 * Thread that copies url into filePath and reports through the overridable onSuccess and
	 * onError hooks. Those hooks run on this thread, not the caller's. run() catches every
	 * exception, so nothing escapes the thread.
	 */
	public static class FileDownloader extends Thread
	{
	
		String url, filePath;
		private Map<String, String> headers;
		/**
		 * context is never assigned inside this class; while it is null, asset URLs take the
		 * downloadFile path like any other URL.
		 */
		Context context;
	
	
		public FileDownloader(String url,String filePath, Map<String, String> headers)
		{
			this.url=url;
			this.filePath=filePath;
			this.headers = headers;
		} 
		public  void onSuccess(String fileName)
		{
		}
		public void onError(Exception e)
		{
		}
		
		@Override
		public void run()
		{
			try {
				LogHelper.logInfo("HttpTransport", "Download URI: " + url);
				if (context != null && url != null && url.startsWith("file:///android_asset")) {   
					InputStream is = context.getAssets().open(url.replaceAll("file:///android_asset/", ""));
	
					writeStreamToFile(is, filePath);
				}
				else
					HttpTransport.downloadFile(url,filePath);
				// Reached only when the copy finished without throwing; it receives the target
				// path.
				onSuccess(filePath);
			} catch (UnknownHostException e) {
				// Every catch below does the same thing: print the stack trace and pass the
				// exception to onError.
				e.printStackTrace();
				onError(e);
			}catch (SocketTimeoutException e) {
				e.printStackTrace();
				onError(e);
			}
			catch (MalformedURLException e) {
				e.printStackTrace();
				onError(e);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				onError(e);
			} catch (IOException e) {
				e.printStackTrace();
				onError(e);
			}catch (Exception e) {
				e.printStackTrace();
				onError(e);
			}
		}
	}
	
	/**
	 * Disables HTTP keep-alive on Android releases below API level 8.
	 */
	private static void configureKeepAlive() {
		// Build.VERSION.SDK is the API level as a string, so it is parsed before comparing with 8.
		if (Integer.parseInt(Build.VERSION.SDK) < 8) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	private static final void init() {

		configureKeepAlive();

	}

	static {
		// Runs once when the class loads, before any helper here opens a connection.
		init();
	}

	/**
	 * Uses setRequestProperty, so a value here replaces an earlier one for the same key, unlike
	 * the builder's addRequestProperty. It must run before connect, because request properties
	 * cannot change after the connection is made.
	 */
	protected static void applyHeaders(Map<String, String> headers, URLConnection connection) {
		if(headers != null)
			for(String key : headers.keySet()) {
				LogHelper.logInfo("HttpTransport", "Add Header: "+key);
				connection.setRequestProperty(key, headers.get(key));
			}
	}
	
	/**
	 * Reads alternating key and value arguments and stores both through toString, skipping any
	 * pair with a null on either side; toMap("a", 1, "b", null) gives {a=1}.
	 */
	public static Map<String, String> toMap(Object... data) {
		assert data.length % 2 == 0;
		Map<String, String> map = new HashMap<String, String>(data.length / 2);
		for (int i = 0; i < data.length; i += 2) {
			if (data[i + 1] == null || data[i] == null) {
				continue; 
			}
			map.put(data[i].toString(), data[i + 1].toString());
		}
		return map;
	}

	/**
	 * Reads line by line with the platform default charset and appends "\n" after every line. The
	 * result therefore ends with a newline even if the body did not, and CRLF line endings become
	 * LF. The reader is closed after the last line.
	 */
	public static String readString(InputStream inputStream) throws IOException {
		
		BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder total = new StringBuilder();
		for (String line; (line = r.readLine()) != null; ) {
			total.append(line + "\n");
		}
		
		r.close();
		return total.toString();
	}

	/**
	 * Copies the stream into filePath in 2048-byte chunks, overwriting any existing file. The
	 * finally block also closes both streams, so they are released if a read or write throws.
	 */
	protected static void writeStreamToFile(InputStream read, String filePath) throws IOException
	{
		File f=new File(filePath);
		FileOutputStream fos=null;
		try {
		fos=new FileOutputStream(f);
		byte[] buff = new byte[2048];
		int c = 0;
		while((c = read.read(buff)) != -1) fos.write(buff, 0, c);
		
		read.close();
		fos.flush();
		fos.close();	
		} finally {
			closeQuietly(read);
			closeQuietly(fos);
		}
	}
	
	public static void downloadFile(String url, String filePath) throws IOException
	{
		// The builder has no headers or parameters here, so this is a plain GET with 15-second
		// timeouts. The body is saved whatever the status, unless getInputStream throws for an
		// error status.
		HttpURLConnection http = new HttpRequestBuilder(url).openConnection2();
		try {
		http.connect();
		writeStreamToFile(http.getInputStream(),filePath);
		} finally {
			http.disconnect();
		}
	}

	/**
	 * Sets a 10-second read timeout but no connect timeout. Output is enabled only for POST,
	 * DELETE and PUT, so a body can be written only for those methods.
	 */
	protected static HttpURLConnection openConnection3(String requestMethod, String url)
			throws IOException, ProtocolException, MalformedURLException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setReadTimeout(10000);
		
		if ("POST".equals(requestMethod) || "DELETE".equals(requestMethod) || "PUT".equals(requestMethod)) {
			connection.setDoOutput(true);
		}
		
		connection.setRequestMethod(requestMethod);
		return connection;
	}
	
	public static HttpURLConnection openGetConnection(String url) throws ProtocolException, MalformedURLException, IOException {
		return openConnection3("GET", url);
	}
	
	/**
	 * Returns null for a null stream. Otherwise it decodes as UTF-8, or with the default charset
	 * if UTF-8 is unsupported, and returns the whole text trimmed.
	 */
	public static String readText(InputStream in, Handler parserHandler) {
		if (in == null) {
			return null;
		}
		
		Reader reader = null;
		try {
			reader = new InputStreamReader(in, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			reader = new InputStreamReader(in);
		}
		return readTextFromReader(reader, parserHandler);
	}

	/**
	 * Reads one character at a time, trims leading and trailing whitespace, and closes the reader
	 * in every case. An IOException is rethrown unchecked as RuntimeException.
	 */
	protected static String readTextFromReader(Reader reader, Handler handler) throws RuntimeException {
		try {
			BufferedReader bufferedReader;
			if (reader instanceof BufferedReader) {
				bufferedReader = (BufferedReader) reader;
			} else {
				bufferedReader = new BufferedReader(reader);
			}
			StringBuilder sb = new StringBuilder();
			int c;
			while ((c = bufferedReader.read()) != -1)
				sb.append((char) c);
			return sb.toString().trim();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			closeQuietly(reader);
		}
	}

	/**
	 * If the object's class has a public no-argument flush(), it is found by reflection and called
	 * before close. Any exception from flush is ignored, as is an IOException from close, and null
	 * is a no-op.
	 */
	protected static void closeQuietly(Closeable closeable) {
	    if (closeable != null) {
	        try {
	            try {
	            	 java.lang.reflect.Method flush = closeable.getClass().getMethod("flush");
	            	 flush.invoke(closeable);
	            } catch (Exception e) {
	                
	            } finally {
	                closeable.close();
	            }
	        } catch (IOException e) {
	           
	        }
	    }
	}	
	/**
	 * Uses openConnection3, so a 10-second read timeout and no connect timeout apply, unlike the
	 * builder-based methods.
	 */
	public static String get(String url, Map<String, String> headers, ResponseStatus status)
			throws TwitterException{

		try{
			HttpURLConnection connection = openGetConnection(url);
			
			applyHeaders(headers, connection);
	    	connection.connect();
			
			try {
				if (status != null) {
					// The code is recorded before the body is read, so status is set even when
					// getInputStream then throws for an error status.
					status.setResponseCode(connection.getResponseCode());
				}
	        	return readString(connection.getInputStream());
	        } 
	        finally {
	        	connection.disconnect();
	        } 
		}
		catch(java.net.UnknownHostException e) {
			LogHelper.logException(e);
			LogHelper.logInfo("HttpTransport", "!!! java.net.UnknownHostException "+e.getMessage());
			// UnknownHostException is also an IOException; this catch only logs a distinct message
			// before throwing the same kind of exception.
			throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
		}
		catch(IOException e) {	
			LogHelper.logException(e);
			LogHelper.logInfo("HttpTransport", "!!! IOException "+e.getMessage());
			throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
		}
		catch(Exception e) {	
			LogHelper.logException(e);
			LogHelper.logInfo("HttpTransport", "!!! Exception "+e.toString());
			// Uses getMessage rather than toString, so the exception class name is left out of the
			// message.
			throw new TwitterException("Could not connect to " + url + ":\n" + e.getMessage(), 1);
		}	
	}
	
	/**
	 * Sends params as a form-encoded POST body with each value URL-encoded as UTF-8; {name: "a b",
	 * id: "7"} becomes name=a+b&id=7 in map iteration order.
	 */
	public static String postForm( String url, Map<String, String> params , Map<String, String> headers, ResponseStatus status )
			throws TwitterException{
		try{
			HttpRequestBuilder builder=new HttpRequestBuilder(url);
			builder.setRequestMethod("POST");
			builder.addHeaders(headers);
			HttpURLConnection connection=builder.openConnection2();
	        
	        connection.setDoOutput(true);
	        connection.setDoInput(true);
	        
	        // The Content-Type must be set here, before connect on the next line.
	        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        connection.connect();
	        StringBuilder str = new StringBuilder();
	        if(params != null && !params.isEmpty() )
			{
				for(String key : params.keySet())
				{
					str.append(key)
					.append("=")
					.append(URLEncoder.encode(params.get(key), "UTF-8"))
					.append('&');
					
				}
				// Removes the trailing '&'. With no params nothing is appended, so the body is
				// empty.
				str.delete(str.length()-1,str.length());					
				
			}
	        
	        try {
	        OutputStreamWriter out = new  OutputStreamWriter(connection.getOutputStream());
	        out.write( str.toString() );
	        out.flush();
	        out.close();
	        
	        if( status != null ){
	        	status.setResponseCode( connection.getResponseCode() );           	
	        }
	        
	        
	        String response =  readString(connection.getInputStream());
        	
        	// The code is stored first, then the body text is stored as the message.
        	if(status!=null)
        		status.setResponseMessage(response);
        	
        	return response;
	        } finally {
		    connection.disconnect();
	        }
		}
		catch(java.net.UnknownHostException e) {
			LogHelper.logException(e);
			LogHelper.logInfo("HttpTransport", "!!! java.net.UnknownHostException "+e.getMessage());
			throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
		}
		catch(IOException e) {							
			LogHelper.logException(e);
			LogHelper.logInfo("HttpTransport", "!!! IOException "+e.getMessage());
			throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
		}
		catch(Exception e) {							
			LogHelper.logInfo("HttpTransport", "!!! Exception "+e.toString());
			throw new TwitterException("Could not connect to " + url + ":\n" + e.getMessage(), 1);
		}
	}
	
	/**
	 * Writes body unchanged and sets no Content-Type itself, so any content type must come from
	 * headers. A null body sends an empty POST. The status code and reason phrase are both read
	 * before the body.
	 */
	public static String postBody(String url, String body, Map<String, String> headers, ResponseStatus status )
			throws TwitterException{
		try{
			HttpRequestBuilder builder=new HttpRequestBuilder(url);
			builder.setRequestMethod("POST");
			builder.addHeaders(headers);
			HttpURLConnection connection=builder.openConnection2();
	        
	        connection.setDoOutput(true);
	        connection.setDoInput(true);
	        
	        connection.connect();	       
	        try {
	        OutputStreamWriter out = new  OutputStreamWriter(connection.getOutputStream());
	        if(body != null)
	        	out.write( body);
	        out.flush();
	        out.close();
	        connection.getOutputStream().close();
	        if( status != null ){
	        	status.setResponseCode( connection.getResponseCode() );  
	        	status.setResponseMessage(connection.getResponseMessage());
	        }
	                
	        return readString(connection.getInputStream());
	        } finally {
		    connection.disconnect();
	        }
		}
		catch(java.net.UnknownHostException e) {
			LogHelper.logException(e);
			LogHelper.logInfo("HttpTransport", "!!! java.net.UnknownHostException "+e.getMessage());
			throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
		}
		catch(IOException e) {		
			LogHelper.logException(e);
			LogHelper.logInfo("HttpTransport", "!!! IOException "+e.getMessage());
			throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
		}
		catch(Exception e) {
			LogHelper.logException(e);
			LogHelper.logInfo("HttpTransport", "!!! Exception "+e.toString());
			throw new TwitterException("Could not connect to " + url + ":\n" + e.getMessage(), 1);
		}
	}
	
	/**
	 * Sends PUT with params in the URL query string and writes nothing to the output stream.
	 * status receives the code and reason phrase before the body is read.
	 */
	public static String put(String url, Map<String, String> params, Map<String, String> headers, ResponseStatus status )
			throws TwitterException{

		try{
			HttpRequestBuilder builder=new HttpRequestBuilder(url);
			builder.setRequestMethod("PUT");
			builder.addHeaders(headers);
			builder.addQueryParams(params);
			HttpURLConnection connection=builder.openConnection2();
	        try {
	         
	        connection.setDoInput(true);	        
	        connection.connect();
	        
	        if( status != null ){
	        	status.setResponseCode( connection.getResponseCode() );  
	        	status.setResponseMessage(connection.getResponseMessage());
	        }
	        
	       return readString(connection.getInputStream());
	        } finally {
		    connection.disconnect();
	        }
		}
		catch(java.net.UnknownHostException e) {
			LogHelper.logException(e);
			LogHelper.logInfo("HttpTransport", "!!! java.net.UnknownHostException "+e.getMessage());
			throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
		}
		catch(IOException e) {
			LogHelper.logException(e);
			LogHelper.logInfo("HttpTransport", "!!! IOException "+e.getMessage());
        	throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
		}
		catch(Exception e) {
			LogHelper.logInfo("HttpTransport", "!!! Exception "+e.toString());
			LogHelper.logException(e);
        	throw new TwitterException("Could not connect to " + url + ":\n" + e.getMessage(), 1);
		}		
		
	}
	
}

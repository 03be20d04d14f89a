/*
 * Writes a multipart/form-data request body straight to an HttpURLConnection's output stream.
 * startMultipartMessage must run first: it picks a random boundary, sets the Content-Type header,
 * connects, and opens the stream. When a ProgressListener was given, that stream is wrapped in a
 * CountingOutputStream that reports to the listener. Each writePart variant frames one part
 * between openEntity and closeEntity, and closeMultipartMessage writes the final delimiter.
 * Nothing in this class flushes or closes the stream.
 */
package com.solronex.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Random;

public class MultipartBuilder {

	private static final String twoHyphens = "--";
	 private static final String lineEnd = "\r\n";
	 private String boundary;
	 	 
	 private DataOutputStream mStream;
	 private ProgressListener mListener;
	 private File mTempFile;
	 private HttpURLConnection mConnection;
	 private byte[] data;
	 ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
	 private boolean mUseFileCache = false;
	 
	 private static final char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
	 .toCharArray();  
	 

	/**
	 * mStream stays null until startMultipartMessage runs, so writing a part before then throws
	 * NullPointerException.
	 */
	public MultipartBuilder(HttpURLConnection connection, ProgressListener listener) throws IOException {
		// stores the connection; the output stream is opened in startMultipartMessage
		mConnection = connection;
		mListener = listener;
	 }

	public MultipartBuilder(HttpURLConnection connection) throws IOException {
		// stores the connection; the output stream is opened in startMultipartMessage
		mConnection = connection;
	 }
	
	public void startMultipartMessage() throws IOException {
		this.boundary = generateBoundary();
		// The header has to be set before connect(), because HttpURLConnection rejects request
		// property changes once connected.
		mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		
		mConnection.connect();
		
		if (mListener != null) {
			mStream = new DataOutputStream(new CountingOutputStream(mConnection.getOutputStream(), mListener));	
		} else {
			mStream = new DataOutputStream(mConnection.getOutputStream());	
		}
		
	}
	
	/**
	 * Writes "--" + boundary + "--" + CRLF, which ends the body; anything written after it falls
	 * outside the message.
	 */
	public void closeMultipartMessage() throws IOException {
		  mStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
	}
	
	public void writePart(File file, String name, String type) throws IOException {
					
		writePart(file, name, type, null);
		
	}
	
	/**
	 * A null filename falls back to the file's own name. The content is copied in 2048-byte
	 * chunks, so the whole file is never held in memory.
	 */
	public void writePart(File file, String name, String type, String filename) throws IOException {
		
		openEntity();
		
		String type_name = "Content-Type: " + type + lineEnd;
		mStream.writeBytes(type_name);
				
		StringBuilder sb = new StringBuilder("Content-Disposition: form-data; name=\"");
		sb.append(name);			
		sb.append("\"; filename=\"");
		
		if (filename != null)
		{
			sb.append(filename);
		} else {
			sb.append(file.getName());
		}
		
		sb.append("\"" + lineEnd);    	    			
		mStream.writeBytes(sb.toString());

		// This blank line separates the part headers from the part content.
		mStream.writeBytes(lineEnd);
		
		FileInputStream fileInputStream = new FileInputStream(file);
		
		try {
			byte[] buf = new byte[2048];
	        while (true) {
	            int n = fileInputStream.read(buf);
	            if (n == -1) {
	                break;
	            }
	            mStream.write(buf, 0, n);
	        }
		} finally {
			fileInputStream.close();
		}
				
		closeEntity();

	}
	
	public void writePartAsFile(byte[] aFileBytes, String name, String type, String filename) throws IOException {
		
		openEntity();
		
		String type_name = "Content-Type: " + type + lineEnd;
		mStream.writeBytes(type_name);
								
		String disposition = "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"" + lineEnd;
		mStream.writeBytes(disposition);
		mStream.writeBytes(lineEnd);
		
		mStream.write(aFileBytes);
						
		closeEntity();

	}
	
	/**
	 * This part has no filename and is always typed application/octet-stream.
	 */
	public void writePart(byte[] content, String name) throws IOException {
		
		
		openEntity();
		
		mStream.writeBytes("Content-Type: application/octet-stream" + lineEnd);

		String disposition = "Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd;
		mStream.writeBytes(disposition);

		mStream.writeBytes(lineEnd);
		
		mStream.write(content);
		
		closeEntity();

	}
	
	public void writePart(String value, String name) throws IOException {
			
		openEntity();
		
		mStream.writeBytes("Content-Disposition: form-data; name=\""+name+"\"" + lineEnd);
		mStream.writeBytes("Content-Type: text/plain" + lineEnd);
		mStream.writeBytes(lineEnd);
		
		// Converted with the platform default charset, while the header declares no charset.
		mStream.write(value.getBytes());
		
		closeEntity();			
	}
	
	/**
	 * Every part starts with "--" + boundary + CRLF, so a part with boundary B begins "--B\r\n".
	 */
	private void openEntity() throws IOException {
		mStream.writeBytes(twoHyphens + boundary + lineEnd);
	}

	/**
	 * The trailing CRLF ends the content so that the next delimiter starts on its own line.
	 */
	private void closeEntity() throws IOException {
		
		mStream.writeBytes(lineEnd);
			
	}
	
	protected String generateBoundary() {
		StringBuilder buffer = new StringBuilder();
	    Random rand = new Random();
	    // nextInt(11) yields 0 to 10, so the boundary length is 30 to 40, drawn from the 64
	    // characters of MULTIPART_CHARS.
	    int count = rand.nextInt(11) + 30; // a random size from 30 to 40
	    for (int i = 0; i < count; i++) {
	        buffer.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
	    }
	    return buffer.toString();
	 }
	
	public void logStream () {
		
		Log.d("Twitter", this.outputBuffer.toString());    		
	}
	


}

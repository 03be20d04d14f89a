/*
 * Writes a multipart/form-data request body straight onto an HttpURLConnection's output stream as
 * parts are added. The call order matters. begin() picks a random boundary, sets the Content-Type
 * header and connects. Each addFile, addBytes or addField call then writes one boundary-delimited
 * part, and finish() writes the closing boundary. When a listener is given, bytes pass through
 * CountingOutputStream, so progress counts part headers as well as data.
 */
package com.solronex.net;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Random;

public class MultipartBody {	
	private static final char[] boundaryChars = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	private HttpURLConnection connection;
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private String boundary;
	private DataOutputStream output;
	private boolean started = false;
	private ProgressListener listener;
	
	/**
	 * output is only created in begin(), so no part can be added before it. The connection needs
	 * output enabled, since begin() asks it for its output stream.
	 */
	public MultipartBody(HttpURLConnection connection, ProgressListener listener) throws IOException {
		this.connection = connection;
		this.listener = listener;
	}
	
	public void begin() throws IOException {
		boundary = generateBoundary();
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.connect();
        
        if (listener != null) {
        	output = new DataOutputStream(new CountingOutputStream(connection.getOutputStream(), listener));
        } else {
        	output = new DataOutputStream(connection.getOutputStream());
        }
	}
	
	/**
	 * Only writes the terminator; the stream is neither flushed nor closed here.
	 */
	public void finish() throws IOException {
		output.writeBytes("--");
    	output.writeBytes(boundary);
    	output.writeBytes("--");
    	output.writeBytes("\r\n");
	}

	public void addFile(File file, String fileName, String mimeType) throws IOException {
		addFile(file, fileName, mimeType, null);
	}

	public void addFile(File file, String fileName, String mimeType, String fileServerName) throws IOException {
		writeBoundary();
    	
        // fileName is the form field name and the filename comes from fileServerName or
        // file.getName(). For field "image" and photo.jpg this writes the Content-Type line, then
        // Content-Disposition: form-data; name="image"; filename="photo.jpg", then a blank line.
        String filePartHeader = "Content-Type: " + mimeType + "\r\n";
        output.writeBytes(filePartHeader);
        
        StringBuilder disposation = new StringBuilder("Content-Disposition: form-data; name=\"");
		disposation.append(fileName).append("\"; filename=\"");
		
		if (fileServerName != null) {
			disposation.append(fileServerName);
		} else {
			disposation.append(file.getName());
		}
		disposation.append("\"\r\n");
		
        output.writeBytes(disposation.toString());
        output.writeBytes("\r\n");
        
        FileInputStream fstream = new FileInputStream(file);
        
        // The file is streamed in 2048-byte chunks, so it is never held in memory whole.
        byte bytes[] = new byte[2048];
        int cnt = 0;
        try {
            while((cnt = fstream.read(bytes)) != -1) {
            	output.write(bytes, 0, cnt);
            }
        } finally {
            fstream.close();
        }
        
        writeNewline();
	}
	
	public void addBytes(byte[] data, String fileFieldName) throws IOException {
		writeBoundary();

    	output.writeBytes("Content-Type: application/octet-stream\r\n");
        output.writeBytes("Content-Disposition: form-data; name=\"" + fileFieldName + "\"\r\n");
        output.writeBytes("\r\n");
        
        output.write(data);
        
        writeNewline();
	}	
	
	public void addField(String data, String fieldName) throws IOException {
		writeBoundary();
		
		output.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"\r\n");
        output.writeBytes("Content-Type: text/plain\r\n");
        output.writeBytes("\r\n");
        
        // The string is encoded with the platform default charset.
        output.write(data.getBytes());
        
        writeNewline();
	}
	
	/**
	 * Each part opens with "--", the boundary and CRLF; finish() adds a trailing "--" to end the
	 * body.
	 */
	private void writeBoundary() throws IOException {
		output.writeBytes("--");
    	output.writeBytes(boundary);
    	output.writeBytes("\r\n");
	}
	
	private void writeNewline() throws IOException {
		output.writeBytes("\r\n");
	}
	
	protected String generateBoundary() {
		StringBuilder buffer = new StringBuilder();
		Random rand = new Random();
		// Each character is drawn uniformly with java.util.Random from the 64 boundaryChars.
		int count = rand.nextInt(11) + 30; // a random size from 30 to 40
		for (int i = 0; i < count; i++) {
			buffer.append(boundaryChars[rand.nextInt(boundaryChars.length)]);
		}
		return buffer.toString();
	}

}

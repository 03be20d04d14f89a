package com.lantator.net.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.lantator.helper.UCLogger;
import com.lantator.net.HttpTransport;
import com.lantator.net.ImageCache2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ImageDownloadTask extends AsyncTask<String,Void,Void> {
	private static final String TAG = "ImageDownloadTask"; 
	
	public static interface ImageDownloadListener {
		void pictureDownloaded(String filePath, String uri);
		void taskFinished(long id);
		void taskFailed(long id, int httpCode);
	}

	private ImageDownloadListener listener;
	
	private String imageUrl;
	
	public ImageDownloadTask(ImageDownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		HttpURLConnection connection = null;
		String url = params[0];

		// A null or empty URL fails at once, with id -1 and code 0.
		if (TextUtils.isEmpty(url)) {
			listener.taskFailed(-1L, 0);
		} else {
			UCLogger.d(TAG, "Start loading " + url);
			
			// Strips the literal quote-bracket-bracket sequence before the scheme check.
			imageUrl = url.replace("\"[]", "");
			
			if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
				UCLogger.w(TAG, "Adding http:// to uri");
				imageUrl = "http://" + imageUrl;
			}
			
			new File(ImageCache2.getCachePath()).mkdirs();
			// The hash is appended directly to the cache path, so the same URL always maps to the
			// same file and overwrites it.
			File file = new File(ImageCache2.getCachePath() + ImageCache2.getStringHash(imageUrl));
			
			try {
				HttpTransport.ConnectionBuilder connectionBuilder = new HttpTransport.ConnectionBuilder(imageUrl);
				connectionBuilder.setHttpMethod("GET");
				connection = connectionBuilder.create();
				connection.connect();
				// Any other status, including redirects or 304, is reported with code 0 rather
				// than the real status.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					
					file.createNewFile();
					FileOutputStream fos= new FileOutputStream(file);
					try {
						InputStream is = connection.getInputStream();
						try {
							byte data[] = new byte[1024];
							int bytesRead;
							while (( bytesRead= is.read(data)) > 0)
							{
								fos.write(data, 0, bytesRead);
							}
							fos.flush();
						} finally {
							is.close();
						}
					} finally {
						fos.close();
					}
				} else {
					listener.taskFailed(-1L, 0);
					return null;
				}
			} catch (Exception e) {
				// Removes a partly written file so that no truncated image stays in the cache.
				file.delete();
				if (listener != null) {
					// Locking on the listener serializes callbacks when several tasks share one
					// listener.
					synchronized (listener) {
						listener.taskFailed(-1L, 0);
					}
				}
				return null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

			// Reached only after a 200 response and a complete copy.
			if (listener != null) {
				synchronized (listener) {
					listener.pictureDownloaded(file.getAbsolutePath(), imageUrl);
				}
			}
		}
		
		return null;
	}

}

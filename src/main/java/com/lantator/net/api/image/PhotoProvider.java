/*
 * Gives photo-hosting upload providers their shared base: it picks a provider by service name,
 * prepares images, and sends them as multipart POST requests. One path is synchronous and runs in
 * a fixed order. openPhotoConnection opens an HttpURLConnection with boundary AaB03x, uploadFile
 * or uploadBitmap adds each part's length to the PhotoConnection and then streams the form fields
 * and the image, and getConnectionResponse with parseResponse reads back the media URL. The other
 * path is asynchronous: doUpload hands an UploadTask to UploadFileTask, which posts through
 * HttpClient and reports progress, errors and the result to an OnPhotoUploadListener. Static
 * helpers choose a decode sample size, read the rotation, and turn photo page links into direct
 * image URLs.
 */
package com.lantator.net.api.image;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;

import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.HttpTransport;
import com.lantator.net.MultiPartEntityWithProgress;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.net.api.video.TwitVidcom;
import com.lantator.ui.MyLinkify;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.james.mime4j.MimeException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Base provider whose defaults are overridden by service-specific subclasses. The upload entry
 * points return null and the name getters return empty or null until a subclass supplies them.
 * Instance fields hold the state of the current upload, shared between the opener, the writers,
 * the async task and cancelUpload.
 */
public class PhotoProvider extends HttpTransport {
	static final int bufferlength = 16384;
	/**
	 * Progress step per 8000-byte chunk, computed in uploadFile and multiplied by the chunk count
	 * for each Handler message.
	 */
	int increment;
	/**
	 * Byte length of the whole multipart entity on the async path; the transfer callback divides
	 * the bytes sent by it to get a percentage.
	 */
	long totalSize;
	protected static final int timeOutMilliSecs = 190000;
	/**
	 * Plain-HTTP connection set by openPhotoConnection; getConnectionResponse reads from it unless
	 * the secure branch was taken.
	 */
	HttpURLConnection connection;
	/**
	 * HTTPS connection set by openPhotoConnection's secure branch; read by getConnectionResponse
	 * when isOpenSSLConnection and the account's SSL setting are both true.
	 */
	HttpsURLConnection httpsurlconnection;
	TwitterAccount account;
	public static final String TAG = "PhotoProvider";
	protected static final int connectTimeOutMilliSecs = 12000;
	/**
	 * Bitmap consumed by the three-argument uploadBitmap overload; it must be assigned before that
	 * call, and it is recycled once sent.
	 */
	protected Bitmap bitmap_to_post;
	protected final String name;
	protected final String password;
	protected final int imageQuality;
	/**
	 * Created fresh by each UploadFileTask run and kept here so cancelUpload can shut down its
	 * connection manager from another thread.
	 */
	protected DefaultHttpClient httpClient;
	/**
	 * The request currently being built or executed by UploadFileTask; cancelUpload aborts it.
	 */
	protected HttpPost post;
	/**
	 * Cleared by cancelUpload; UploadFileTask sets it to true at start and checks it once, after
	 * building the entity and before executing the request.
	 */
	protected boolean executeRequest=true;
	/**
	 * Set to true when openPhotoConnection takes the secure branch; tells getConnectionResponse
	 * which connection to read.
	 */
	private boolean isOpenSSLConnection = false;
	public boolean requireFrontendTask()
	{
		return false;
	}
	public boolean needXMLSignature()
	{
		return false;
	}
	
	/**
	 * Used by UploadFileTask when the upload carried explicit headers; by default it parses the
	 * same way as parseResponse, and subclasses can override it.
	 */
	public String parseResponseOAUTH(String xmlreponse) {
		return parseResponse(xmlreponse);
	}
	
	/**
	 * Builds a minimal HTML page with zero margin and border that shows one image; the title and
	 * URL are inserted as given.
	 */
	public static String htmlImageWrapper(String title, String image_url) {
		return "<html><head><title>"+title+"</title></head><body style=\"margin:0;border:0;\"><img " 
		  +
		  "src=\""+image_url+"\" border=\"0\" />" 
		  +
		  "</body></html>"; 
	}
	
	/**
	 * Maps a photo page link to a URL that returns the image itself, choosing the rule by host.
	 * The first four hosts must match exactly, the next group matches by substring, and the last
	 * two by suffix. Links on a suffix-matched image host are returned unchanged. Any other host,
	 * or a pattern that does not match, returns null, so callers must handle a missing direct URL.
	 */
	public static String getDirectImageUrlForPhotoLink(Uri myUri) {
		String directUrl = null;
		
		if( myUri.getHost().equals("twitpic.com") )
		{
			// twitpic is their own thing.
			directUrl = "http://twitpic.com/show/large"+myUri.getPath();  
		} else if ( myUri.getHost().equals("twitgoo.com") )                    
		{
			// append "/img" to the twitgoo page to get the photo
			directUrl = myUri.toString()+"/img";
		} else if ( myUri.getHost().equals("phodroid.com") )
		{
			// get the media url for phodroid uploaded photos.
			directUrl = "http://phodroid.s3.amazonaws.com"+myUri.getPath()+".jpg";
		} else if ( myUri.getHost().equals("yfrog.com") ) 
		{
			directUrl = myUri.toString()+":iphone";
		}
		else if( myUri.getHost().contains("tweetphoto.com") || myUri.getHost().contains("plixi.com") || myUri.getHost().contains("lockerz.com")  )
		{
			directUrl = "http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=big&url="+ myUri.toString();
		}
		else if( myUri.getHost().endsWith("twimg.com") )
		{
			directUrl = myUri.toString();
		}
		else if( myUri.getHost().endsWith("mypict.me") ) {
			// The id placed in the thumbnail query is capture group 1 of this pattern; directUrl
			// stays null when no match is found.
			Matcher m = MyLinkify.MYPICTME_IMAGE_URL_PATTERN.matcher(myUri.toString());
			m.matches();
			if (m.find()) {
				directUrl = "http://mypict.me/getthumb.php?id="+m.group(1)+"&size=500";
			}
		}
		
		return directUrl;
	}
	
	
	/**
	 * Default upload entry point; it returns null until a subclass implements the actual service
	 * call.
	 */
	public String uploadPhoto(TwitterAccount account, String filename, Activity activity, UberSocialPreferences prefs, Handler m, String caption, Header[] header, OnPhotoUploadListener listener) throws TwitterException, IOException {
		return null;
	}

	/**
	 * Overload that also carries location, place and reply data; by default it too returns null.
	 */
	public String uploadPhoto(TwitterAccount account, String filename, Activity activity, UberSocialPreferences prefs, Handler m, String caption, Header[] header, OnPhotoUploadListener listener, boolean postLocation, double current_latitude, double current_longitude, String current_place_id, long in_reply_to) throws TwitterException, IOException {
		return null;
	}
	/**
	 * Requests cancellation of the async upload. The flag is cleared at once on the caller's
	 * thread, while abort and shutdown run on a background thread because they can block on
	 * network I/O. Both null checks matter, since no request or client may exist yet.
	 */
	public void cancelUpload()
	{
		executeRequest = false;
		AsyncTask<Void, Void, Void> bgTask = new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				if(post!=null)
				{
					post.abort();
				}
				if (httpClient != null) {
					ClientConnectionManager cm = httpClient.getConnectionManager();
					if (cm != null) {
						cm.shutdown();
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				
			}
		};
		bgTask.execute();
	}
	
	
	/**
	 * Copies the username and password out of the account at construction for later basic
	 * authentication; the account must not be null.
	 */
	public PhotoProvider(TwitterAccount account, int imageQuality) {
		this.account=account;
		this.name = account.getUsername();
		this.password = account.getPassword();
		this.imageQuality = imageQuality;
	}
	/**
	 * Opens a content URI for reading. When the reported size is 0 and the device model contains
	 * one of three listed substrings, it falls back to the most recently modified file in a fixed
	 * camera directory. The caller owns the returned descriptor and must close it.
	 */
	public static ParcelFileDescriptor getFileDescriptorWithHeroWorkaround(Context ctx, String filename) throws FileNotFoundException {
		ParcelFileDescriptor is = ctx.getContentResolver().openFileDescriptor(Uri.parse(filename), "r");
		if( ( is.getStatSize() == 0 ) && ( (Build.MODEL.toUpperCase().contains("HERO")) || (Build.MODEL.toUpperCase().contains("HTC")) || (Build.MODEL.toUpperCase().contains("MAGIC")) ) )
		{
			// file size is 0 on these devices, fall back to the newest file in /sdcard/DCIM/100MEDIA
			UCLogger.i(TAG, "Filesize is 0 for file " + filename);
			// The fallback directory is a fixed path; if it is missing or unreadable, list()
			// returns null and the zero-size descriptor from the first open is returned.
			File dir = new File("/sdcard/DCIM/100MEDIA");
			File finalFile = null;
			String[] children = dir.list();
			if (children == null) {
			    // Either dir does not exist or is not a directory
			    UCLogger.i(TAG," "+dir.getAbsolutePath() + "  has no children  exist: "+dir.exists());
			} 
			
			else         {
			    // Keeps the file with the largest lastModified value; on a tie the earlier entry
			    // in list order stays.
			    for (int i=0; i< children.length; i++) {
			    	File thefile = new File(dir.getAbsolutePath() + "/" + children[i]);
			        if( finalFile == null || thefile.lastModified() > finalFile.lastModified())
			        {
			        	//new file or newer
			        	finalFile=thefile;
			        }
			        
			    }
			}
			// If no candidate is found, the zero-size descriptor from the first open is returned
			// unchanged.
			if( finalFile != null )
			{
				UCLogger.i(TAG,  "Using last modified file " + finalFile.getName() );
				is = ctx.getContentResolver().openFileDescriptor(Uri.fromFile(finalFile), "r");
			}
		}
		return is;
	}

	/**
	 * Uses the quality this provider was built with.
	 */
	public Bitmap getBitmapToPost(final Activity ctx, String filename) throws IOException {
		return getBitmapToPost(ctx, filename, imageQuality);
	}
	
	/**
	 * Decodes the image downscaled for the given quality, then rotates it to match its stored
	 * orientation. It returns null if decoding fails twice on a content URI, or once on a file
	 * path. A FileNotFoundException on a content URI is rethrown as TwitterException("Upload
	 * failed").
	 */
	public static Bitmap getBitmapToPost(final Activity ctx, String filename, int imageQuality) throws IOException {
		int rotate = getRotation(ctx, filename);
		Bitmap bitmap_to_post;
		Bitmap m_bitmap_to_post;
		BitmapFactory.Options decode_opts = new BitmapFactory.Options();
		UCLogger.i(TAG, "FileUrl: " + filename  );
		if( filename.startsWith("content:") )
		{
			// try to catch this exception if happening so we can display a better message
			try {
				ParcelFileDescriptor is = getFileDescriptorWithHeroWorkaround(ctx, filename);
				try {
				// The sample size comes from a bounds-only decode of this same descriptor before
				// the full decode.
				decode_opts.inSampleSize = getSampleSize(is, imageQuality);
				UCLogger.i(TAG, "InSampleSize: " + decode_opts.inSampleSize);
				
				UCLogger.i(TAG, "InSampleSizeAfter Decode: " + decode_opts.inSampleSize + " for filesize: " + is.getStatSize());
				bitmap_to_post = BitmapFactory.decodeFileDescriptor(is.getFileDescriptor(), null, decode_opts);
				// A null decode usually means the bitmap could not be allocated, so the retry at a
				// factor of 16 keeps 1/256 of the pixels.
				if( bitmap_to_post == null )
				{
					// the image decoded to null, retry with a much larger sample size.
					decode_opts.inSampleSize = 16;
					bitmap_to_post = BitmapFactory.decodeFileDescriptor(is.getFileDescriptor(), null, decode_opts);
					
				}
				UCLogger.i(TAG, "FinalSampleSizeAfter Decode: " + decode_opts.inSampleSize);
				} finally {
					// Closing in finally releases the descriptor even when decoding throws.
					is.close();
				}
			} catch( FileNotFoundException e )
			{
				e.printStackTrace();
				throw new TwitterException("Upload failed");
			}
			
		}
		else
		{
			UCLogger.i(TAG, "Open File");
			decode_opts.inSampleSize = getSampleSize(new File(filename.replace("file://", "")), imageQuality);
			bitmap_to_post = BitmapFactory.decodeFile(filename.replace("file://", ""), decode_opts);
		}
		
		m_bitmap_to_post = bitmap_to_post;
		// Rotation is skipped for 0 degrees and for a failed decode, so the original bitmap is
		// returned as is.
		if(bitmap_to_post != null && rotate != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			
			m_bitmap_to_post = Bitmap.createBitmap(bitmap_to_post, 0, 0, bitmap_to_post.getWidth(), bitmap_to_post.getHeight(), matrix, true);
			if (m_bitmap_to_post!=bitmap_to_post) {
			    // m_bitmap_to_post is a new bitmap.  previous bitmap is no longer used so recycle it to reclaim memory
			    bitmap_to_post.recycle();
			}
		}
		return m_bitmap_to_post;
	}
	/**
	 * For status codes of 400 and above, this returns the error stream so the server's error body
	 * can still be read and parsed.
	 */
	private InputStream getConnectionInputStream(HttpURLConnection connection) throws TwitterException {
		InputStream is;
		
		try {
			if( connection.getResponseCode() >= 400 )
			{
				is = connection.getErrorStream();
			}
			else
			{
				is = connection.getInputStream();
			}
		} catch (IOException e) {
			throw new TwitterException(e);
		}
		
		return is;
	}	
	
	/**
	 * Reads the response body of whichever connection openPhotoConnection last opened, and passes
	 * the Handler on to toString. It must only be called after the upload body has been written.
	 */
	protected String getConnectionResponse(Handler m) throws TwitterException {
		if( this.account.isEnableSSL() &&this.isOpenSSLConnection )
			return toString(getConnectionInputStream(this.httpsurlconnection), m);
		else 
			return toString(getConnectionInputStream(this.connection), m);
	}


	/**
	 * Fills vars with latitude, longitude and a "geo:lat=... geo:lon=..." tags string. The values
	 * come from the image's media-store row when the URI resolves to one; otherwise they come from
	 * the last known fix of the best enabled location provider.
	 */
	protected void getGPSLocationFromUri(Activity ctx, Map<String, String> vars, String filename)
	{
		Uri photoUri =  Uri.parse(filename); 
		
		Cursor c = ctx.managedQuery(photoUri, null, null, null, null);
		
        if (c!= null && c.getCount() > 0) { 
            UCLogger.i(TAG, "Image found in Media Library - using media library data "); 
            c.moveToFirst(); 
            vars.put("latitude", c.getString(c.getColumnIndex( MediaStore.Images.ImageColumns.LATITUDE )));
    		vars.put("longitude", c.getString(c.getColumnIndex( MediaStore.Images.ImageColumns.LONGITUDE )));
    		vars.put("tags", "geo:lat=" + c.getString(c.getColumnIndex( MediaStore.Images.ImageColumns.LATITUDE ))+" geo:lon="+c.getString(c.getColumnIndex( MediaStore.Images.ImageColumns.LONGITUDE )));
        } 
        else {
        	// use current location
        	UCLogger.i(TAG, "Image NOT found in Media Library - using current location "); 
        	try{
        	// Any failure here, such as no enabled provider or a null last known location, is
        	// swallowed before the first put, so vars is left without location keys.
        	LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);

        	Criteria myCriteria = new Criteria();
        	Location currentLocation = lm.getLastKnownLocation(lm.getBestProvider(myCriteria, true));
        	vars.put("latitude", new Double(currentLocation.getLatitude()).toString());
    		vars.put("longitude", new Double(currentLocation.getLongitude()).toString());
    		vars.put("tags", "geo:lat=" + new Double(currentLocation.getLatitude()).toString()+" geo:lon="+new Double(currentLocation.getLongitude()).toString());
        	}
        	catch(Exception noloc)
        	{
        		
        	}
        } 	
	}
	
	/**
	 * Returns the rotation in degrees needed to show the image upright. It comes first from the
	 * media-store ORIENTATION column, which already holds degrees. For paths not in the media
	 * store it comes from the EXIF orientation tag. The result is 0 if the EXIF data cannot be
	 * read or has no orientation tag.
	 */
	public static int getRotation(final Activity ctx, String filename)
	{
		int rotate = 0;
		Uri photoUri =  Uri.parse(filename); 
		Cursor c = ctx.managedQuery(photoUri, null, null, null, null);
		
        if (c!= null && c.getCount() > 0) { 
            c.moveToFirst(); 
           
    		rotate = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
        } 
        else
        {
    		try {
    			
    		    // A missing tag makes getAttribute return null, and parseInt then throws
    		    // NumberFormatException, which the catch below turns into 0.
    		    ExifInterface exif = new ExifInterface(filename.replace("file://", ""));
    		    int rotation =  Integer.parseInt( exif.getAttribute(ExifInterface.TAG_ORIENTATION) );
    		    // EXIF codes 3 and 4 map to 180, 8 maps to -90 and 6 maps to 90. Codes 1, 2, 5 and
    		    // 7 leave the rotation at 0.
    		    switch (rotation) {
    		        case 3:
    		        	rotate = 180;
    		        	break;
    		        case 4:
    		        	rotate = 180;
    		        	break;
    		        case 8:
    		        	rotate = -90;
    		        	break;   		         
    		        case 6:
    		        	rotate = 90;
    		        	break;
    		        
    		    }
    		    
    		} catch (IOException e) {
    		    e.printStackTrace();
    		} catch (NumberFormatException e) {
    		    // no orientation tag, keep rotation at 0
    		}
        }
        return rotate;
	}
	

	/**
	 * Throwaway sink that only counts bytes. uploadBitmap compresses into it to learn the exact
	 * JPEG size before declaring the fixed content length, so the bitmap is compressed twice.
	 */
	static private class OutputStreamCalculator extends OutputStream {
		private int mStreamSize;
		
		public int getStreamSize() {
			return mStreamSize;
		}

		@Override
		public void write(int oneByte) throws IOException {
			mStreamSize++;
		}

		@Override
		public void write(byte[] buffer) throws IOException {
			// A null buffer counts as zero bytes instead of throwing.
			mStreamSize = mStreamSize + (buffer != null ? buffer.length : 0);
		}

		@Override
		public void write(byte[] buffer, int offset, int count) throws IOException {
			mStreamSize = mStreamSize + count;
		}
	}
	
	
	
	/**
	 * Streams a content or file URI as one multipart file part on a connection from
	 * openPhotoConnection. Every part's length must be added with increaseContentLength before
	 * getOutputStream is called, because that call fixes the streaming length. Progress goes to
	 * the Handler, and the open stream is returned so the caller can then read the response.
	 */
	public OutputStream uploadFile(String postName,String filename, PhotoConnection conn, Handler m, Activity galvibexActivity )  throws IOException {
		int count=0;
		
		// Bare filesystem paths are rejected; only content: and file: URIs can be opened through
		// the content resolver.
		if ((!filename.startsWith("content:")) && (!filename.startsWith("file:"))) {
			throw new TwitterException("RAW Files not support for video");
		}
		 
		ParcelFileDescriptor is = getFileDescriptorWithHeroWorkaround(galvibexActivity, filename);
		ParcelFileDescriptor.AutoCloseInputStream inputstream = new ParcelFileDescriptor.AutoCloseInputStream(is);
		try {
		
		// The bytes available on the freshly opened stream are taken as the file size, which is
		// part of the declared length.
		conn.increaseContentLength(inputstream.available());
		conn.increaseContentLength("--AaB03x\r\n".length());
		
		String part2 = "Content-Disposition: form-data; name=\"" + postName + "\"; filename=\"" + filename + "\"\r\n";
		conn.increaseContentLength(part2.length());
		
		String part3 = "Content-Type: image/jpeg\r\n";
		conn.increaseContentLength(part3.length());
		
		conn.increaseContentLength("\r\n".length());
		
		
		conn.increaseContentLength("\r\n--AaB03x--\r\n".length());		
		
		
			OutputStream os = conn.getOutputStream();
			
			// Send a binary file to the server
			os.write("--AaB03x\r\n".getBytes());
			os.write(part2.getBytes());
			os.write(part3.getBytes());
			os.write("\r\n".getBytes());
			
			// For a 40000-byte file, 40000/8000 + 1 = 6 and 90/6 = 15, so each 8000-byte read
			// reports 15, 30, 45, and so on.
			increment = 90 / ((inputstream.available() / 8000) + 1);
			byte[] buffer = new byte[8000];
	
			// Read the file
			int bytesRead;
			try {
				while ((bytesRead = inputstream.read(buffer)) > 0) {
					os.write(buffer, 0, bytesRead);
					// count grows by one on each read, so count * increment tracks the chunks sent.
					count++;
					m.sendEmptyMessage(count * increment);
					os.flush();
				}
			}  catch (IOException e1) {
				UCLogger.i(TAG, "IOException " + e1);
				e1.printStackTrace();
				throw new TwitterException(e1);
			}

			try {
				// Marker to signal end of binary file
				os.write("\r\n--AaB03x--\r\n".getBytes());
				os.flush();
			} catch (IOException e) {
				throw new TwitterException("Upload failed");
			}
			// Sent after the closing boundary regardless of the chunk count, so the final value is
			// 80.
			m.sendEmptyMessage(80);
			return os;
		} finally {
			// Closing the auto-close stream also closes the underlying descriptor, whether the
			// upload succeeds or throws.
			inputstream.close();
		}
	}
	

	/**
	 * Sends the bitmap held in the field, which must already be set; it is recycled after the
	 * upload.
	 */
	public void uploadBitmap(String dataname, Handler m, PhotoConnection conn) throws TwitterException {
		uploadBitmap(dataname, m, conn, this.bitmap_to_post);
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 100 in a multipart part named dataname, with filename
	 * image.jpg. The JPEG is encoded once into OutputStreamCalculator to get its exact size for
	 * the fixed content length, and a second time into the real stream.
	 */
	public OutputStream uploadBitmap(String dataname, Handler m, PhotoConnection conn, Bitmap bitmap_to_post) throws TwitterException {
		try {
			OutputStreamCalculator calculator = new OutputStreamCalculator();
			bitmap_to_post.compress(Bitmap.CompressFormat.JPEG, 100, calculator);
			// The declared length must equal the bytes sent; this count is valid only if the
			// second compress produces identical output.
			conn.increaseContentLength(calculator.getStreamSize());
			conn.increaseContentLength("--AaB03x\r\n".length());
			
			String part2 = "Content-Disposition: form-data; name=\"" + dataname + "\"; filename=\"image.jpg\"\r\n";
			conn.increaseContentLength(part2.length());
			
			String part3 = "Content-Type: image/jpeg\r\n";
			conn.increaseContentLength(part3.length());
			
			conn.increaseContentLength("\r\n".length());
			
			
			conn.increaseContentLength("\r\n--AaB03x--\r\n".length());		
			
			
			OutputStream os = conn.getOutputStream();
			
			// Send a binary file to the server
			os.write("--AaB03x\r\n".getBytes());
			os.write(part2.getBytes());
			os.write(part3.getBytes());
			os.write("\r\n".getBytes());

			// Progress here is fixed milestones, not measured: 10 now, 60 after 50 ms, and 80 once
			// the closing boundary is flushed.
			m.sendEmptyMessage(10);
			UCLogger.i(TAG, "Upload plixi... 10");
			m.sendEmptyMessageDelayed(60, 50);
			
			UCLogger.i(TAG, "Upload plixi before compress...");
            bitmap_to_post.compress(Bitmap.CompressFormat.JPEG, 100, os);
	      	UCLogger.i(TAG, "Upload plixi after compress...");
			try {
				UCLogger.i(TAG, "Upload plixi before write...");
				// Marker to signal end of binary file
				os.write("\r\n--AaB03x--\r\n".getBytes());
				os.flush();
				// The bitmap is recycled after sending, so the caller must not draw or upload it
				// again.
				bitmap_to_post.recycle();
				UCLogger.i(TAG, "Upload plixi finalizing...");
				
			} catch (IOException e) {
				throw new TwitterException("Upload failed - BM2");
			}
			m.sendEmptyMessage(80);
			return os;
		}
		catch (IOException ex) {
			throw new TwitterException(ex);
		}
	}

	 /**
	  * Bundles the doUpload arguments for the async task.
	  */
	 static class UploadTask {
		 String uploadUrl;
		 Map<String, String> vars;
		 String filenameString;
		 InputStream in;
		 String mimeType;
		 String filename;
		 Header[] headers;
		public OnPhotoUploadListener listener;
	 }
	 /**
	  * Performs one async upload through HttpClient, turning the outcome into a string that
	  * onPostExecute sends to the listener. Null means failure, RESULT_CANCELLED_BY_USER means
	  * cancel, and anything else is the parsed media URL.
	  */
	 private class UploadFileTask extends AsyncTask<UploadTask, Integer, String> {
		 	private static final String RESULT_CANCELLED_BY_USER = "RESULT_CANCELLED_BY_USER";
			UploadTask task;
		    @Override
			protected String doInBackground(UploadTask... uploads) {
			executeRequest=true;
			task = uploads[0];
			// The listener must have a context for the wake lock. The lock is held for the whole
			// transfer and released in finally.
			PowerManager pm = (PowerManager) task.listener.getContext().getSystemService(Context.POWER_SERVICE);
	        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Android.Uploader");
	        wl.acquire();
			// The client is stored in the outer field so cancelUpload can shut it down
			// mid-transfer.
			httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			try {
					post = new HttpPost(task.uploadUrl);
					if (task.headers != null) post.setHeaders(task.headers);
				
		            MultiPartEntityWithProgress reqEntity = new MultiPartEntityWithProgress(HttpMultipartMode.BROWSER_COMPATIBLE , new MultiPartEntityWithProgress.ProgressListener() {			
						@Override
						public void transferred(long num) {
							// Example: 512000 of 1024000 bytes sent gives (512000/1024000)*100 =
							// 50.
							if(task.listener!=null)
							task.listener.onProgress(((int) ((num / (double) totalSize) * 100)));
						}
					});
		            File f = new File(task.filename);
		            // Parts go in this order: a text part named "filename", then the file under
		            // the field name filenameString with the given MIME type, then each var as a
		            // UTF-8 text part.
		            reqEntity.addPart("filename",new StringBody(task.filename));
		            reqEntity.addPart(new FormBodyPart(task.filenameString,  new FileBody(f,task.mimeType)  ));
		            for(String key : task.vars.keySet())
		            {
		            	reqEntity.addPart(key, new StringBody(task.vars.get(key),Charset.forName("UTF-8")));
		            }
		            // Computed after every part is added, so the percentages cover the whole body.
		            totalSize = reqEntity.getContentLength();
		            post.setEntity(reqEntity);
		         
		            // The only cancel checkpoint before the network call; after this, cancelling
		            // relies on cancelUpload aborting the request.
		            if(executeRequest==false)
		            {
		    			 return RESULT_CANCELLED_BY_USER ;
		            }
		            
		            HttpResponse response = httpClient.execute(post);
		            // Response lines are joined with no separators before parsing.
		            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		            String sResponse;
		            StringBuilder s = new StringBuilder();

		            while ((sResponse = reader.readLine()) != null) {
		             s = s.append(sResponse);
		            }
		            if(task.listener!=null)
		            {
		            	task.listener.onProgress(100);
		            	// The parsed result is delivered in onPostExecute.
		            }
		            // Explicit headers select the OAUTH parser; without them the plain parser is
		            // used.
		            if(task.headers==null)
		            	return parseResponse(s.toString()) ;
		            else
		            	return parseResponseOAUTH(s.toString());
		        }
			     catch (IllegalStateException es) {
			    	 // An IllegalStateException is reported to the listener as a user cancel, not
			    	 // as an error.
			    	 return RESULT_CANCELLED_BY_USER ;
			     }
			    catch (SSLPeerUnverifiedException es) 
			    {
			    	// treated as cancelled below
			    }
		        catch (Exception ex) {
		        	// Any other failure, including a parse error, yields null, and onPostExecute
		        	// reports it as a general error.
		        	UCLogger.e("PhotoProvider", "---------Error-----"+ ex.getMessage());
		            ex.printStackTrace();
		            return null;
		        }
		        finally
		        {	    
		        	// Runs on every exit, including the early cancel return, so the connection
		        	// manager is shut down and the wake lock released.
		        	httpClient.getConnectionManager().shutdown();
		    		if (wl != null) {
		    			UCLogger.i("PhotoProvider", "++WakeLock released++" );		        		
					    wl.release();
					}

		        } 
			     return RESULT_CANCELLED_BY_USER;
		}
		/**
		 * Passes progress values published by ByteArrayBody to the listener on the UI thread.
		 */
		@Override
        protected void onProgressUpdate(Integer... progress) {
			 if(task.listener!=null)
			 {
			 	task.listener.onProgress(progress[0]);
			 }
        }
        @Override
        protected void onPostExecute(String result) {
        	// Null means a general failure. RESULT_CANCELLED_BY_USER reports an error with no
        	// exception. Any other string goes to the completion callback, which is suppressed
        	// when the listener is cancelled.
        	if(result == null)
        	{
 			   if(task.listener!=null)
 			   {
 				   task.listener.triggerOnError(result, new Exception());
 			   }
        	}
        	else if(result.equals(RESULT_CANCELLED_BY_USER))
        	{
        		if(task.listener!=null)
 			   {
 				   task.listener.triggerOnError(result, null);
 			   }
        	}
        	else
        	{
	 			   if(task.listener!=null)
	 			   {
	 				 task.listener.triggerOnPhotoUploadComplete(result);
	 			   }
        	}
        }
	    /**
	     * Content body that streams an InputStream in 8192-byte chunks. After each chunk it
	     * publishes a percentage of the stream's initially available bytes; for example, 16384 of
	     * 65536 gives 25. It stops with a MimeException as soon as the listener is marked
	     * cancelled.
	     */
	    private class ByteArrayBody extends AbstractContentBody {
	        			byte[] buffer = new byte[8192];
	        			private final String fileName;
	        			InputStream is;
	        			public String getFilename() {
	        				return fileName;
	        			}
	        			public ByteArrayBody(InputStream is, String mimeType, String fileName) {
	        				super(mimeType);
	        				this.is = is;
	        				this.fileName = fileName;
	        			}
	        			public void writeTo(final OutputStream out, int mode) throws IOException, MimeException {
	        				
	        					int l;
	        					int count = 0;
	        					long total= getContentLength();
	        					while((l = is.read(buffer))>0) {
	        						out.write(buffer, 0, l);
	        						count+=l;
	        						// Cancellation is checked after each chunk is written, so at
	        						// most one extra chunk goes out after setCancelled.
	        						if(task.listener!=null && task.listener.cancelled) {
	        							UCLogger.i(TAG, "Exception stop upload");
	        							throw new MimeException("Cancelled");
	        						}
	        						publishProgress((int) (count*100/total));	
	        					}
	        				     
	        					}
	        			@Override
	        			public String getTransferEncoding() {
	        				return MIME.ENC_BINARY;
	        			}
	        			@Override
	        			public void writeTo(OutputStream os) throws IOException {
	        				os.write(buffer);
	        			}
	        			public String getCharset() {
	        				return null;
	        			}
	        			@Override
	        			public long getContentLength() {
	        				// The length is the bytes available on the stream when asked; it is 0
	        				// if that call throws.
	        				long contenSize=0;
	        				try {
								contenSize=is.available();
							} catch (IOException e) {
								
							}
	        				return contenSize;
	        			}
	        		}
	 }
	/**
	 * Starts the async upload on the thread-pool executor and returns null at once; the result,
	 * errors and progress arrive only through the listener. httpClient, post and totalSize belong
	 * to this provider instance, so cancelUpload acts on whichever task set them last.
	 */
	public HttpEntity doUpload(String uploadUrl, Map<String, String> vars, String filenameString, InputStream in, String mimeType, String filename,Header[] headers, OnPhotoUploadListener listener) {
		UploadTask task = new UploadTask();
		task.uploadUrl = uploadUrl;
		task.vars = vars;
		task.filenameString = filenameString;
		task.in = in;
		task.mimeType = mimeType;
		task.filename = filename;
		task.headers = headers;
		task.listener = listener;
		
    new UploadFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UploadTask[]{task});
		return null;
	
	}

	/**
	 * Opens a POST connection for the synchronous multipart path and sets the boundary, timeouts
	 * and authentication. The default locale is switched to English during setup; the normal
	 * return and the catch blocks put the saved locale back. Nothing is written yet, because the
	 * body length is fixed later in PhotoConnection.getOutputStream.
	 */
	public PhotoConnection openPhotoConnection(Map<String, String> vars, String url_photo_service, String url_photo_service_secure, int content_length, Header[] headers) {
		Locale remberLocale = Locale.getDefault();
		Locale.setDefault(Locale.ENGLISH);
		PhotoConnection conn = null;
			if( this.account.isEnableSSL() && url_photo_service_secure != null )
			{	
				isOpenSSLConnection = true;
				SSLContext context = null;
			
				try {
				context = SSLContext.getInstance("TLS");
				// platform trust store and default hostname verification
				context.init(null, null, new SecureRandom());
				} catch (NoSuchAlgorithmException e) {
					UCLogger.e("allowAllSSL", e.toString());
					
				} catch (KeyManagementException e) {
					UCLogger.e("allowAllSSL", e.toString());
				}
				
					
					// This replaces the process-wide default socket factory, so it affects every
					// later HttpsURLConnection, not only this one.
					HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
					URL url;
					try {
						url = new URL(url_photo_service_secure);
				
					httpsurlconnection = (HttpsURLConnection) url.openConnection();
					httpsurlconnection.setRequestMethod("POST");
					httpsurlconnection.setDoOutput(true);
					httpsurlconnection.setDoInput(true);
					httpsurlconnection.setRequestProperty("Content-Type","multipart/form-data; boundary=AaB03x");
					httpsurlconnection.setReadTimeout(timeOutMilliSecs);
					httpsurlconnection.setConnectTimeout(connectTimeOutMilliSecs);
					
					// Basic authentication is added only when no explicit headers are given; the
					// headers, which may be null, go to setRequestHeaders either way.
					if (headers == null) {
						setBasicAuthentication(name, password, httpsurlconnection);
					}
					setRequestHeaders(headers,httpsurlconnection);
					conn = new PhotoConnection(httpsurlconnection, vars);
					} catch (IOException ex) {
						Locale.setDefault(remberLocale);
						throw new TwitterException(ex);
					}
					catch (Exception ex) {
						Locale.setDefault(remberLocale);
						throw new TwitterException(ex);
					}
				
				

			}
			else
			{
				try {
					URL url = new URL(url_photo_service);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.setRequestProperty("Content-Type","multipart/form-data; boundary=AaB03x");
					connection.setReadTimeout(timeOutMilliSecs);
					connection.setConnectTimeout(connectTimeOutMilliSecs);
					
					if (headers == null) {
						setBasicAuthentication(name, password, connection);
					}
					setRequestHeaders(headers,connection);
					conn = new PhotoConnection(connection, vars);
			} catch (IOException ex) {
				Locale.setDefault(remberLocale);
				throw new TwitterException(ex);
			}
			}
		Locale.setDefault(remberLocale);
		return conn;
	}
	/**
	 * Wraps an upload connection with the form fields to send first and a running count of the
	 * file-part bytes. Every increaseContentLength call must happen before getOutputStream, which
	 * fixes the total length.
	 */
	public static class PhotoConnection {
		private HttpURLConnection mConnection;
		private Map<String, String> mVars;
		private int mExtraContentLength;

		public PhotoConnection(HttpURLConnection connection, Map<String, String> vars) {
			mConnection = connection;
			mVars = vars;
		}

		/**
		 * Adds to the bytes that follow the form fields; the writers add the boundaries, headers
		 * and image size here.
		 */
		public void increaseContentLength(int length) {
			mExtraContentLength+=length;
		}

		/**
		 * Encodes every var as a multipart field, then sets fixed-length streaming to the field
		 * bytes plus the accumulated extra, then writes the fields. For example, 300 field bytes
		 * and 50000 extra bytes declare 50300. It returns null when there is no connection.
		 */
		public OutputStream getOutputStream() {
			Locale remberLocale = Locale.getDefault();
			if (mConnection != null) {
				try {
					StringBuilder encodedData = new StringBuilder();
					Set<String> keys = mVars.keySet();
					for (String key : keys) {
						encodedData.append(getMultiPart(key, mVars.get(key),"AaB03x"));
					}
					String data = encodedData.toString();
					UCLogger.i(TAG, data);
					byte[] dataBytes = data.getBytes();
					mConnection.setFixedLengthStreamingMode(dataBytes.length + mExtraContentLength);
					OutputStream out = mConnection.getOutputStream();
					out.write(dataBytes);

					return out;
				} catch (IOException ex) {
					
					throw new TwitterException(ex);
				}
				finally {Locale.setDefault(remberLocale);}
			}
			return null;
		}
	}
	
	/**
	 * Defaults for subclasses: an empty domain here, and a null service name below.
	 */
	public String getServiceDomainName()
	{
		return "";
	}
	public String getServiceName() {
		return null;
	}
	
	/**
	 * Picks a power-of-two decode factor that keeps the image near the target box. The box is 1024
	 * for quality 1, 640 for quality 3, and 320 for any other value. An image that already fits
	 * returns 1.
	 */
	public static int getSampleSize(ParcelFileDescriptor fd, int imageQuality) throws IOException {
        int inSample = 1; 
        int scaleHeight, scaleWidth;
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; 

        switch(imageQuality)
        {
        	case 1:
        		scaleWidth = scaleHeight = 1024;
        	break;
        	case 3:
        		scaleWidth = scaleHeight = 640;
        	break;
        	default:
        		scaleWidth = scaleHeight = 320;        	
        }
        // Decode only the image bounds and not the full bitmap just so we can get the size
        BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);

        if (options.outHeight > scaleHeight ||
            options.outWidth > scaleWidth ) {

            // Determine how much to scale down the image
            double dimDiff;
            
            // The side that exceeds the target by more drives the ratio. For a 4000x3000 image
            // against 1024, the width's 2976 beats the height's 1976, so the ratio uses the width.
            Boolean h = (Math.abs(options.outHeight - scaleHeight) >= Math.abs(options.outWidth - scaleWidth));
        	if (h) 
        		dimDiff = (double)(options.outHeight/scaleHeight);
            else
            	dimDiff = (double)(options.outWidth/scaleWidth);


            // The ratio is an integer quotient, rounded down to a power of two: 4000/1024 = 3 and
            // floor(log2 3) = 1, giving 2. A quotient of 1, as with 1500/1024, gives 1.
            inSample = (int) Math.pow(2,Math.floor(Math.log(dimDiff) / Math.log(2)));
            UCLogger.i(TAG, "inSample: " + inSample);
        }

        return inSample;
    }
	/**
	 * Like the descriptor version, but it also maps quality 6 to a 500-pixel box, and quality 0
	 * returns 1 without opening the file.
	 */
	public static int getSampleSize(File file, int imageQuality) throws IOException {
        int inSample = 1;
        
        int scaleHeight, scaleWidth;
        
      if(imageQuality!=0)
      {
        
	        switch(imageQuality)
	        {
	        	case 1:
	        		scaleWidth = scaleHeight = 1024;
	        	break;
	        	case 3:
	        		scaleWidth = scaleHeight = 640;
	        	break;
	        	
	        	case 6:
	        		scaleWidth = scaleHeight = 500;
		        break;
		        
	        	default:
	        		scaleWidth = scaleHeight = 320;        	
	        }
	        
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true; 
	        
	        // Decode only the image bounds and not the full bitmap just so we can get the size
	        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	        
	        if (options.outHeight > scaleHeight ||
	            options.outWidth > scaleWidth ) {
	
	            // Determine how much to scale down the image
	            double dimDiff;
	            
	        	Boolean h = (Math.abs(options.outHeight - scaleHeight) >= Math.abs(options.outWidth - scaleWidth));
	        	if (h) 
	        		dimDiff = (double)(options.outHeight/scaleHeight);
	            else
	            	dimDiff = (double)(options.outWidth/scaleWidth);
	
	
	            inSample = (int) Math.pow(2,Math.floor(Math.log(dimDiff) / Math.log(2)));
	            UCLogger.i(TAG, "inSample: " + inSample);
	        }
       }
      return inSample;
    }
	
	/**
	 * Same power-of-two computation as getSampleSize, but the square box size is given directly in
	 * pixels.
	 */
	public static int getSampleSizeForPixelSize(File file, int size) throws IOException {
        int inSample = 1;
        
        int scaleHeight, scaleWidth;
        
	        	scaleWidth = scaleHeight = size;
	        
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true; 
	        
	        // Decode only the image bounds and not the full bitmap just so we can get the size
	        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	        
	        if (options.outHeight > scaleHeight ||
	            options.outWidth > scaleWidth ) {
	
	            // Determine how much to scale down the image
	            double dimDiff;
	            
	        	Boolean h = (Math.abs(options.outHeight - scaleHeight) >= Math.abs(options.outWidth - scaleWidth));
	        	if (h) 
	        		dimDiff = (double)(options.outHeight/scaleHeight);
	            else
	            	dimDiff = (double)(options.outWidth/scaleWidth);
	
	
	            inSample = (int) Math.pow(2,Math.floor(Math.log(dimDiff) / Math.log(2)));
	            UCLogger.i(TAG, "inSample: " + inSample);
	        }
      
      return inSample;
    }
	
	/**
	 * Parses the XML reply and returns the text of a mediaurl child of the first rsp element, or
	 * null if there is none. Any failure, including a missing rsp element, comes out as a
	 * TwitterException.
	 */
	public String parseResponse(String xmlreponse) {
		try {	
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();               
            dbfactory.setNamespaceAware(true);
            DocumentBuilder domparser = dbfactory.newDocumentBuilder();      
            // never resolve external entities from the server response
            domparser.setEntityResolver(new EntityResolver() {
            	@Override
            	public InputSource resolveEntity(String publicId, String systemId) {
            		return new InputSource(new StringReader(""));
            	}
            });
            Document doc = domparser.parse(new InputSource(new StringReader(xmlreponse)));
            NodeList rsp_elem = doc.getElementsByTagName("rsp");
            String mediaurl = null;
            // Success is rsp with stat="ok" or with status="ok"; only when neither holds are the
            // err element's code and msg used for the exception.
            if ((rsp_elem.item(0).getAttributes().getNamedItem("stat") == null) || (rsp_elem.item(0).getAttributes().getNamedItem("stat").getNodeValue().compareTo("ok") != 0)) {
            	if ((rsp_elem.item(0).getAttributes().getNamedItem("status") == null) || (rsp_elem.item(0).getAttributes().getNamedItem("status").getNodeValue().compareTo("ok") != 0)) {
            		NodeList elem = doc.getElementsByTagName("err");
            		int code = Integer.parseInt(elem.item(0).getAttributes().getNamedItem("code").getNodeValue());
            		// Thrown inside the try, so the catch below wraps it in another
            		// TwitterException.
            		throw new TwitterException(elem.item(0).getAttributes().getNamedItem("msg").getNodeValue(), code);
            	}
            }
            NodeList elem = rsp_elem.item(0).getChildNodes();

            for (int i=0; i < elem.getLength(); i++) {
    			// If several mediaurl children exist, the last one wins.
    			if (elem.item(i).getNodeName().compareTo("mediaurl") == 0) {
    				mediaurl = elem.item(i).getFirstChild().getNodeValue();
    			}
    		}
		  
            UCLogger.i(TAG, "::parseResponse: " + mediaurl);

		  return mediaurl;
		} catch (Exception e) {
        throw new TwitterException(e);
		}
	}
	
	/**
	 * Chooses the subclass by exact, case-sensitive name; any unmatched name gets the last default
	 * provider. The video provider is built without an image quality.
	 */
	public final static PhotoProvider getInstance(TwitterAccount account, String servicename, int imageQuality) {
		return (servicename.equals("twitpic")) ? new TwitPic(account, imageQuality) :
				(servicename.equals("twitgoo"))  ? new Twitgoo(account, imageQuality) :
			    (servicename.equals("yfrog"))  ? new YFrog(account, imageQuality) :
			    	(servicename.equals("TwidVidcom"))  ? new TwitVidcom(account) :
			    	(servicename.equals("native"))  ? new NativeImage(account, imageQuality) :
				new MyPictMe(account, imageQuality);
	}
	
	// Save a Bitmap to a temporary file.
	public static File saveBitmapToTemporaryJPGFile(Context context, Bitmap bitmap_to_post) throws IOException {
	    File outputDir = context.getCacheDir();
	    // Compresses at quality 80 into a temp file in the app cache, then recycles the bitmap, so
	    // the caller must not use it again and must delete the file when done.
	    File outputFile = File.createTempFile("upload_image","jpg", outputDir);
	    FileOutputStream os = new FileOutputStream(outputFile);
	    bitmap_to_post.compress(Bitmap.CompressFormat.JPEG, 80, os);
	    bitmap_to_post.recycle();
	    os.flush();
	    os.close();
	    return outputFile;
	}
	
	
	
	/**
	 * Callback base for the async path. The cancelled flag suppresses the completion callback and
	 * makes ByteArrayBody stop streaming, but it does not suppress error callbacks.
	 */
	public abstract static class OnPhotoUploadListener {
		protected boolean cancelled = false;
		public abstract void onPhotoUploadComplete(String result);
		public abstract void onProgress(int progress);
		public abstract void onError(String type, Exception e);
		public void setCancelled(){UCLogger.i(TAG, "Upload Cancelled"); cancelled = true; }
		public void setCancelled(boolean bCanc){cancelled = bCanc;}
		Context context;
		public void setContext(Context ctx){context = ctx;}
		/**
		 * The completion callback is delivered only while the listener is not cancelled.
		 */
		public void triggerOnPhotoUploadComplete(String result) {
			if(cancelled==false)
			onPhotoUploadComplete(result);
		}
		/**
		 * Errors are delivered even after cancellation, so a cancel still reaches onError.
		 */
		public void triggerOnError(String type, Exception e)
		{
			onError(type,e);
		}
		
		

		public OnPhotoUploadListener(){}
		public Context getContext(){ return context;}
		public OnPhotoUploadListener(Context context)
		{
			this.context = context;
		}
	}

	/**
	 * MimeException subtype for upload cancellation; a message is all it carries.
	 */
	public static class PhotoUploadCancelledException extends MimeException {
		
		private static final long serialVersionUID = 1801143489400000176L;
		
		public PhotoUploadCancelledException(String detailMessage) {
			super(detailMessage);
		}
		
	}
}

/*
 * Keeps remote images as files on disk and puts them into views. The adapter path shows any cached
 * file at once. When that file is stale or missing and a connection exists, it queues the
 * file-to-URL pair in a shared static map. One background worker, counted under the class lock,
 * drains that map: it downloads each URL, rewrites the file as a resized PNG, then posts a UI
 * refresh. The assignRemote methods instead start a download task for a missing file and decode
 * the result on a Handler when done.
 */
package com.lantator.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.lantator.R;
import com.lantator.helper.ThumbnailUtilsHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.net.HttpTransport;
import com.lantator.net.api.PostUpService;
import com.lantator.ui.widgets.gesture.GestureImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache {

	static final String TAG = "ImageCache";
	/**
	 * 170 minutes is 1000 × 60 × 170 = 10,200,000 ms; a cached file modified more recently than
	 * that counts as fresh.
	 */
	public final static int CACHE_EXPIRE = 1000 * 60 * 170;// 170 min cache
	/**
	 * Shared by every getImage call and overwritten by each, so it only holds the path most
	 * recently checked.
	 */
	static File cacheFile;
	/**
	 * Size of the temporary decode buffer, 16 KB.
	 */
	static final int IMG_BUFFER_LEN= 16384;
	/**
	 * Number of running queue workers; the worker code changes it only while holding the
	 * ImageCache class lock, while reset sets it back to zero directly.
	 */
	public static int thread_count=0;
	/**
	 * Maps target file path to source URL; keying by path keeps a pending path queued once, and
	 * the worker removes each entry before downloading it.
	 */
	static ConcurrentHashMap<String,String> queueList =  new ConcurrentHashMap<String,String>();
	/**
	 * At most one worker thread drains the queue at a time.
	 */
	static final int maxthreads=1;
	/**
	 * Clears pending entries and the worker count, so the next getImage call may start a fresh
	 * worker even while an older one is still running.
	 */
	public static void reset()
	{
		thread_count=0;
		queueList.clear();

	}
	
    /**
     * Returns the MD5 digest of the string's default-charset bytes as lowercase hex, read as a
     * positive BigInteger, so leading zero digits are dropped and the result can be shorter than
     * 32 characters; a null input, or no MD5 provider, yields the fixed name FALLBACK_FILE.
     */
    public static String getStringHash(String s) {
    	String tmphash = "FALLBACK_FILE";
  	  if(s!=null) {
    	  try {
  			MessageDigest m = MessageDigest.getInstance("MD5");
  			m.reset();
  			byte[] digest = m.digest(s.getBytes());
  			BigInteger bigInt = new BigInteger(1, digest);
  			tmphash = bigInt.toString(16);
  		    } catch (NoSuchAlgorithmException e) {
  			e.printStackTrace();
  		    }
  	  }
  	  return tmphash;
    }
	
    // Returns a Uri for the file if it exists on disk, otherwise null
	public static Uri getImage(String Filename,String imageUrl) {
		Uri uri=null;
		if(Filename!=null){
			File Testfile=new File(Filename);
			if (Testfile.exists()){
				Log.i(TAG,"Filename exists: "+Filename+"readable: "+Testfile.canRead());
				uri=Uri.parse(Filename);
			}
			else
				Log.i(TAG,"Filename DOES NOT exists: "+Filename);
		}
		return uri;
	}	

	/**
	 * Same as the full overload with rounded corners turned off.
	 */
	public static boolean getImage(BaseAdapter adapter, ImageView imageView, String Filename, String imageUrl, int imageSize, boolean use_high_res_avatars, boolean connectionAvailable) {
		return getImage(adapter,imageView,Filename, imageUrl, imageSize, use_high_res_avatars, false, connectionAvailable);
	}        
    // Returns true only if a fresh cached copy was shown; otherwise queues a background download
	public static boolean getImage(final BaseAdapter adapter, final ImageView imageView, final String Filename,final String imageUrl, final int imageSize, final boolean use_high_res_avatars, final boolean makeRoundCorners, final boolean connectionAvailable) {   
		try {
			cacheFile=new File(Filename);
			// An empty file counts as absent, so a zero-length file is fetched again.
			if(cacheFile.exists() && cacheFile.length()>0 )
			{
				if (imageView!=null) { 
					try {
						// Clearing first forces a reload: ImageView ignores setImageURI with the
						// URI it already holds, so a rewritten file would otherwise not be
						// re-read.
						imageView.setImageURI(null);
						imageView.setImageURI(Uri.parse(Filename));
					} catch( Exception e ) {
						e.printStackTrace();
						Log.i(TAG,e.toString() + " image "+imageUrl);
						System.gc();
					} catch( OutOfMemoryError e2 ) {
						e2.printStackTrace();
						Log.i(TAG,"java.lang.OutOfMemoryError for (catch2) image " + imageUrl);
						System.gc();
					}
				}
				// A stale file stays on screen while the code below refreshes it; e.g. a file
				// written 200 minutes ago is outside the 170-minute window and is downloaded
				// again.
				if (cacheFile.lastModified() > System.currentTimeMillis() - CACHE_EXPIRE ) {    					
					return true;
				}
				
			} 
			// With no connection, a stale or missing image is left as it is and nothing is queued.
			if (!connectionAvailable) {
        UCLogger.i(TAG, "Connection failed not loading image right now");
        return false;
      }
			
			// A second request for the same path, even with another URL, is dropped while the
			// first one is pending.
			if (queueList.containsKey(Filename)) {//already in the queue dont add it again.
				return false;
			}
			// The entry is queued before the thread check, so when a worker already runs this call
			// returns false and that worker still picks the entry up, since its loop re-checks the
			// map until it is empty.
			queueList.put(Filename,imageUrl);           
			{
				synchronized (ImageCache.class) {
					if(thread_count>=maxthreads)return false;
					thread_count++;
				}
				Thread t = new Thread() {
					public void run() {
						try{
							while(!queueList.isEmpty()) {
								// Takes whichever key the enumeration yields first;
								// ConcurrentHashMap keeps no insertion order, so downloads are not
								// first-in first-out.
								String tfilename=queueList.keys().nextElement();
								String url=  queueList.get(tfilename);
								if(url==null)continue;
								
								queueList.remove(tfilename);

								// The secure avatar host is swapped for its plain http address
								// before downloading.
								if (url.startsWith("https://secure.gravatar.com")) {
									url = url.replace("https://secure.gravatar.com", "http://gravatar.com");
								}
								
								try {							    					
									//Attempt to grab the high resolution image(bigger) IF use_high_res_avatars
									if ( use_high_res_avatars && imageSize > 48) {
										getSimpleImage(url.replace("_normal.","_bigger."), tfilename);
									} else {
										getSimpleImage(url, tfilename);
									}                                
									// The downloaded file is read back and overwritten in place,
									// scaled down to fit imageSize by imageSize (see resizeImage).
									resizeImage(null,tfilename,imageSize, imageSize, makeRoundCorners);                                
								} catch (Exception tryE) {
									try {
										getSimpleImage(url, tfilename);
										resizeImage(null,tfilename,imageSize, imageSize, makeRoundCorners);
									} catch(Exception e) {
										e.printStackTrace();
                                        synchronized (ImageCache.class) {
                                            thread_count -= 1;
                                        }
										// A second failure ends this worker with its count
										// released; entries still in the map stay queued until a
										// later getImage call starts a new worker.
										return; //Give up on the whole queue.
									}
								}
							}
							
							// Only the adapter or view of the call that started this worker is
							// refreshed, once, after the whole queue is drained; because the post
							// goes through imageView, an adapter caller must also pass a non-null
							// view.
							if(adapter!=null) {
								imageView.post(new Runnable() {
									public void run() {
										try {
											adapter.notifyDataSetChanged();	
										}catch (Exception e) {
											e.printStackTrace();
											Log.i(TAG,"java.lang.OutOfMemoryError for image " + imageUrl);
											// Dispose of any bitmaps 
											System.gc();
										} catch( OutOfMemoryError e2 ) {
											e2.printStackTrace();
											Log.i(TAG,"java.lang.OutOfMemoryError for (catch2) image " + imageUrl);
											// Dispose of any bitmaps 
											System.gc();
										}	
									}
								});
							}else  if (imageView!=null) {   						
								try {
									// post hands the reload to the view's UI thread, since views
									// may only be touched there.
									imageView.post(new Runnable() {
										public void run() {
											try {
												imageView.setImageURI(null);
												imageView.setImageURI(Uri.parse(Filename));												
											}catch (Exception e) {
												e.printStackTrace();
												Log.i(TAG,"java.lang.OutOfMemoryError for image " + imageUrl);
												// Dispose of any bitmaps 
												System.gc();
											} 	
										}
									});

								} catch( Exception e ) {
									e.printStackTrace();
									Log.i(TAG,e.toString() + " image "+imageUrl);
									// Dispose of any bitmaps 
									System.gc();
								} catch( OutOfMemoryError e2 ) {
									e2.printStackTrace();
									Log.i(TAG,"java.lang.OutOfMemoryError for (catch2) image " + imageUrl);
									// Dispose of any bitmaps 
									System.gc();
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

                        // Released on normal exit and after an exception caught below; the guard
                        // keeps this path from taking the count below zero after reset.
                        synchronized (ImageCache.class) {
                            if(thread_count>0) {
                                thread_count -= 1;
                            }
                        }

					}
				};
				t.start();				
			}				
		} catch( Exception e ) {
			Log.i(TAG,e.toString());
		}
			
		// False means no fresh copy was shown: the file was stale or missing, the image was queued
		// or skipped, or an exception was logged.
		return false;
	}
	
	/**
	 * Downloads the URL straight into the given file through HttpTransport; any exception reaches
	 * the caller.
	 */
	public static void getSimpleImage(String imageUrl, String filename) throws MalformedURLException, IOException {
		Log.i(TAG,"Url = "+imageUrl+", Filename Output: "+filename);		
		HttpTransport.downloadFile(imageUrl, filename);
	}
	
	/**
	 * Shrinks the image to the target box and overwrites out_filename as PNG, reading from the
	 * descriptor when one is given and otherwise from out_filename itself; images already within
	 * the box are left untouched unless roundedcorners asks for a re-encode.
	 */
	public static void resizeImage(ParcelFileDescriptor pfd, String out_filename, int target_h, int target_w, boolean roundedcorners ) throws IOException{
		
		Bitmap bitmap = null;
        BitmapFactory.Options outOpt = new BitmapFactory.Options();
        // A bounds-only decode fills outHeight and outWidth without allocating pixels.
        outOpt.inJustDecodeBounds=true;
        if (pfd!=null){
        	BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(),null, outOpt);
        }else{
        	BitmapFactory.decodeFile(out_filename,outOpt);
        }
        
        // Only images larger than the target in either dimension are decoded and scaled.
        if(outOpt.outHeight>target_h||outOpt.outWidth>target_w) {
	    	
			BitmapFactory.Options decodeOpt = new BitmapFactory.Options();
			decodeOpt.inTempStorage = new byte[IMG_BUFFER_LEN];
			
			// Scales by whichever side differs most from its target.
			Boolean scaleByHeight = Math.abs(outOpt.outHeight - target_h) >= Math.abs(outOpt.outWidth - target_w);	   
			double sampleSize = 0;
			
			if(scaleByHeight)
			{
				sampleSize = (double) outOpt.outHeight/target_h ;
			} else 
			{
				sampleSize = (double) outOpt.outWidth/target_w ;
			}
			// The decoder samples in powers of two, so the ratio is rounded down to one; e.g. a
			// 500 px tall, 400 px wide image with a 73 by 73 target scales by height (427 ≥ 327),
			// and 500/73 ≈ 6.85, log2 ≈ 2.78, floor 2, gives 4 and a 125 by 100 decode.
			sampleSize = (int) Math.pow(2, Math.floor(Math.log(sampleSize)/Math.log(2)));
			// A ratio below 1 gives 0 after the cast; e.g. 10 tall and 110 wide against 100 by 100
			// picks height, 10/100 = 0.1 → 2^-4 = 0.0625 → 0, which becomes 1.
			if(sampleSize<=0){sampleSize=1;}
      outOpt.inSampleSize = (int)sampleSize;
      outOpt.inDither=true;
			// The same options object is reused for the real decode, now carrying the sample size.
			outOpt.inJustDecodeBounds = false;
			
	        if (pfd!=null){
	        	bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(),null, outOpt);
	        }else{
	        	// Only the file path gets the thumbnail step with the target size; the descriptor
	        	// path writes the sampled bitmap as decoded.
	        	Bitmap decoded = BitmapFactory.decodeFile(out_filename,outOpt);
	            // If decoding or the thumbnail step yields null the method returns early and the
	            // file stays as downloaded.
	            if(decoded==null){return;}
				//create final square thumbnail
				bitmap = ThumbnailUtilsHelper.createTumbnail(decoded, target_w, target_h);
	            if(bitmap==null){return;}
	            decoded.recycle();
	        }

	        FileOutputStream fout;
	        
	        // Opening the stream truncates out_filename, so every read of that file must finish
	        // before this line.
	        fout = new FileOutputStream(out_filename);
	        try {
	        	if(roundedcorners){
	        		Bitmap tmp=getRoundedCornerBitmap(bitmap);
	        		// PNG is lossless, so the quality value 100 has no effect.
	        		tmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
	        		tmp.recycle();
	        	}else{
	        		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
	        	}
	        	
	        } catch( NullPointerException e ) {
	            e.printStackTrace();
			// Wraps the NullPointerException in an IOException so callers handle a single checked
			// type.
			throw new IOException(e.toString());
		} finally {
			fout.close();
			bitmap.recycle();
		}
	        bitmap.recycle();
		} else if (roundedcorners) {
			// Image is already small enough; only re-encode it
	        if (pfd!=null){
	        	// Full decode with no options, since no downscaling is needed here.
	        	bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(),null, null);
	        }else{
	        	bitmap = BitmapFactory.decodeFile(out_filename);
	        }
	        FileOutputStream fout = new FileOutputStream(out_filename);
	        try {
	        	Bitmap tmp=getRoundedCornerBitmap(bitmap);
	        	// Falls back to the decoded bitmap if the corner step returns null.
	        	if (tmp!=null) {
	        		tmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
	        	} else {
	        		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
	        	}
	        } catch( NullPointerException e ) {
	            e.printStackTrace();
			throw new IOException(e.toString());
		} finally {
			fout.close();
			if (bitmap!=null) {
				bitmap.recycle();
			}
		}
		}
	}
	
	// Rounded corners are not applied; the bitmap is returned unchanged
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		return bitmap;
	}
	
	/**
	 * Downscales, center-crops and optionally rotates the image, writing it to out_filename as
	 * JPEG at quality 60; returns true only when a JPEG was written, while an image within the
	 * target box (file left untouched) or a failed compression returns false.
	 */
	public static boolean resizeImageJPG(ParcelFileDescriptor pfd, String out_filename, int target_h, int target_w, int rotation) throws IOException {
		
		Bitmap bitmap = null;
        BitmapFactory.Options outOpt = new BitmapFactory.Options();
        outOpt.inJustDecodeBounds=true;

        if (pfd!=null){
        	BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(),null, outOpt);
        }else{
        	BitmapFactory.decodeFile(out_filename,outOpt);
        }
        
		if(outOpt.outHeight>target_h||outOpt.outWidth>target_w) {
			
			BitmapFactory.Options decodeOpt = new BitmapFactory.Options();
			decodeOpt.inTempStorage = new byte[IMG_BUFFER_LEN];
			
			Boolean scaleByHeight = Math.abs(outOpt.outHeight - target_h) >= Math.abs(outOpt.outWidth - target_w);
			double sampleSize = 0;
			if(scaleByHeight)
			{
				// Both operands are int, so this is an integer quotient before widening; e.g. 3000
				// / 1000 = 3, log2 floors to 1, giving a sample size of 2.
				sampleSize =  outOpt.outHeight/target_h ;
			} else 
			{
				sampleSize = outOpt.outWidth/target_w ;
			}
			sampleSize = Math.pow(2, Math.floor(Math.log(sampleSize)/Math.log(2)));

      outOpt.inSampleSize = (int)sampleSize;
			outOpt.inDither=true;
			outOpt.inJustDecodeBounds = false;

      if (pfd!=null){
        bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(),null, outOpt);
      }else{
        bitmap = BitmapFactory.decodeFile(out_filename,outOpt);
      }
			// After a full decode, outHeight and outWidth hold the sampled bitmap's size, so the
			// crop box is that size clamped to the target.
			int adj_target_h = outOpt.outHeight > target_h ? target_h : outOpt.outHeight;
			int adj_target_w = outOpt.outWidth > target_w ? target_w : outOpt.outWidth;
			// Offsets center the crop, less one pixel and floored at 0; e.g. a 1500 wide, 1000
			// tall decode with an 800 by 800 target starts at x = 349, y = 99.
			int crop_start_h = outOpt.outHeight > adj_target_h ? Math.max(0, (outOpt.outHeight - adj_target_h)/2 - 1): 0;
			int crop_start_w = outOpt.outWidth > adj_target_w ? Math.max(0, (outOpt.outWidth - adj_target_w)/2 - 1): 0;

			Bitmap croppedBitmap;
			if (rotation != 0){
				Matrix m = new Matrix();
				// The rotation is applied through the matrix during the crop, with filtering on.
				m.postRotate(rotation);
				croppedBitmap = Bitmap.createBitmap(bitmap, crop_start_w, crop_start_h, adj_target_w, adj_target_h, m, true);
			} else {
				croppedBitmap = Bitmap.createBitmap(bitmap, crop_start_w, crop_start_h, adj_target_w, adj_target_h);
			}
			FileOutputStream fout = new FileOutputStream(out_filename);
			try {
				if (croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fout)) {
					fout.close();
				} else {
					Log.i(TAG, "Compression failed");
					return false;
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				return false;
			} finally {
                          fout.close();
                          bitmap.recycle();
                          croppedBitmap.recycle();
			}
                        croppedBitmap.recycle();
                        bitmap.recycle();
      return true;
		} else return false;
	}
		
	/**
	 * Deletes the cached image under the configured storage location and logs whether that worked,
	 * then also deletes the path formed by putting "bigger_" in front of the whole location
	 * string; no error reaches the caller.
	 */
	public static void deleteCacheFor(String Filename) {
		try {
			File file = new File(PostUpService.POSTUP_CONFIGURATION_STORAGE_LOCATION + Filename);
			if ( file.delete() )
				Log.i(TAG, "delete profile image for: " + Filename);
			else
				Log.i(TAG, "delete FAILED profile image for: " + Filename);

			file = new File("bigger_"+PostUpService.POSTUP_CONFIGURATION_STORAGE_LOCATION + Filename);
			file.delete();			
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "ImageCache.invalidateCache Exception " + e.toString() );
		}
	}
	
	/**
	 * Builds a 73 by 73 PNG from a content URI: the URI is opened read-only through the
	 * ContentResolver, passed to resizeImage as a descriptor, and closed in finally even if
	 * resizing throws.
	 */
	public static void fakeProfileImage(Context ctx,Uri OrigImageUri, String FakedImage ) throws FileNotFoundException, IOException {
		ParcelFileDescriptor pfd=ctx.getContentResolver().openFileDescriptor(OrigImageUri, "r");
		try {
			resizeImage(pfd,FakedImage,73,73,true);
		} finally {
			if (pfd!=null) {
				pfd.close();
			}
		}
	}

  public static void assignRemoteImageToIcon(String imageHashName, String remoteURI, ImageView mIcon, final Handler mHandler, boolean roundedcorners) {
    // A width of -1 disables the resize, since only a positive resizeWidth triggers it.
    assignRemoteImageToIcon(imageHashName, remoteURI, mIcon, mHandler, -1, roundedcorners);
  }
  
  /**
   * Shows an existing cached file at once with no age check; when the file is missing it clears
   * the view, starts a download to the cache path, and on completion posts an optional resize plus
   * decode to mHandler.
   */
  public static void assignRemoteImageToIcon(String imageHashName, String remoteURI, ImageView mIcon, final Handler mHandler, final int resizeWidth, final boolean roundedcorners) {
    final ImageView mIconURL = mIcon;
    final String imageHash = imageHashName;
    
    Log.i(TAG, remoteURI);
    File imageFile = new File(UberSocialPreferences.getImageCachePath() + imageHash);
    
    if(imageFile.exists())
    {
      if (mIconURL != null) {
        Bitmap m = BitmapFactory.decodeFile(
            UberSocialPreferences.getImageCachePath() + imageHash);
        // decodeFile returns null for a file it cannot decode, which clears the view.
        mIconURL.setImageBitmap(m);
      }
    } 
    else 
    {
      if (mIconURL != null) {
        mIconURL.setImageBitmap(null);
      }
      if (imageFile.lastModified() < System.currentTimeMillis() - CACHE_EXPIRE || !imageFile.exists() ) {
        new HttpTransport.SaveResourceToLocalStorageTask(remoteURI, 
            UberSocialPreferences.getImageCachePath() + imageHash, 
            HttpTransport.asMap("Accept", "application/json")
            ) {
          public void onDownloadComplete(final String fileName) {
            
            if (mIconURL != null) {
              mHandler.post(new Runnable() {
                public void run() {
                  
                  if (resizeWidth > 0) {
                    try {
                      // The height cap of 1000 lets the width bound govern most images; the resize
                      // runs on the Handler's thread before the file is decoded.
                      resizeImage(null, UberSocialPreferences.getImageCachePath() + imageHash, 1000, resizeWidth, roundedcorners);
                    } catch (IOException e) {
                      e.printStackTrace();
                    }
                  }
                  
                  Bitmap m = BitmapFactory.decodeFile(
                      UberSocialPreferences.getImageCachePath() + imageHash);
                  mIconURL.setImageBitmap(m);
                }
              });
            }
            
          }
        }.start();
      }
    }
  }
  
  /**
   * Background variant of the same flow using the storage location path; it sets a BitmapDrawable
   * as the view background and never resizes.
   */
  public static void assignRemotBackgroundImage(String imageHashName, String remoteURI, View mIcon, final Handler mHandler) {
    final View mIconBG = mIcon;
    final String imageHash = imageHashName;
    
    File file = new File(PostUpService.POSTUP_CONFIGURATION_STORAGE_LOCATION + imageHash);
    
    if(file.exists())
    {
      if (mIconBG != null) {
        Bitmap m = BitmapFactory.decodeFile(PostUpService.POSTUP_CONFIGURATION_STORAGE_LOCATION + imageHash);
        mIconBG.setBackgroundDrawable(new BitmapDrawable(m));
      }
    } 
    else 
    {
      if (mIconBG != null) {
        mIconBG.setBackgroundDrawable(null);
      }
      if (file.lastModified() < System.currentTimeMillis() - CACHE_EXPIRE || !file.exists() ) {
        new HttpTransport.SaveResourceToLocalStorageTask(remoteURI, 
            PostUpService.POSTUP_CONFIGURATION_STORAGE_LOCATION+ imageHash, 
            HttpTransport.asMap("Accept", "application/json")
            ) {
          public void onDownloadComplete(final String fileName) {
            
            if (mIconBG != null) {
              mHandler.post(new Runnable() {
                public void run() {
                  Bitmap m = BitmapFactory.decodeFile(PostUpService.POSTUP_CONFIGURATION_STORAGE_LOCATION + imageHash);
                  mIconBG.setBackgroundDrawable(new BitmapDrawable(m));
                }
              });
            }
            
          }
        }.start();
      }
    }
  }
  
  /**
   * Same flow as the ImageView overload, targeting a GestureImageView.
   */
  public static void assignRemoteImageToIcon(String imageHashName, String remoteURI, GestureImageView mIcon, final Handler mHandler, final int resizeWidth, final boolean roundedcorners) {
    final GestureImageView mIconURL = mIcon;
    final String imageHash = imageHashName;
    
    Log.i(TAG, remoteURI);
    File file = new File(UberSocialPreferences.getImageCachePath() + imageHash);
    
    if(file.exists())
    {
      if (mIconURL != null) {
        Bitmap m = BitmapFactory.decodeFile(
            UberSocialPreferences.getImageCachePath() + imageHash);
        mIconURL.setImageBitmap(m);
      }
    } 
    else 
    {
      if (mIconURL != null) {
        mIconURL.setImageBitmap(null);
      }
      if (file.lastModified() < System.currentTimeMillis() - CACHE_EXPIRE || !file.exists() ) {
        new HttpTransport.SaveResourceToLocalStorageTask(remoteURI, 
            UberSocialPreferences.getImageCachePath() + imageHash, 
            HttpTransport.asMap("Accept", "application/json")
            ) {
          public void onDownloadComplete(final String fileName) {
            
            if (mIconURL != null) {
              mHandler.post(new Runnable() {
                public void run() {
                  
                  if (resizeWidth > 0) {
                    try {
                      resizeImage(null, UberSocialPreferences.getImageCachePath() + imageHash, 1000, resizeWidth, roundedcorners);
                    } catch (IOException e) {
                      e.printStackTrace();
                    }
                  }
                  
                  Bitmap m = BitmapFactory.decodeFile(
                      UberSocialPreferences.getImageCachePath() + imageHash);
                  mIconURL.setImageBitmap(m);
                }
              });
            }
            
          }
        }.start();
      }
    }
  }
  
  /**
   * Widget variant: sets a transparent placeholder first, then shows the cached bitmap only if it
   * decodes; for a missing file the download completion only resizes the file and leaves mViews
   * alone, so the image appears on a later call that finds the file.
   */
  public static void assignRemoteImageToIcon(String imageHashName, String remoteURI, final RemoteViews mViews, final int viewId, final int resizeWidth, final boolean roundedcorners) {
    final String imageHash = imageHashName;

    Log.i(TAG, remoteURI);
    File file = new File(UberSocialPreferences.getImageCachePath() + imageHash);
    
    if (mViews != null) {
      mViews.setImageViewResource(viewId, R.drawable.transparent_background);
    }
    
    if(file.exists())
    {
      if (mViews != null) {
        Bitmap m = BitmapFactory.decodeFile(
            UberSocialPreferences.getImageCachePath() + imageHash);
        if (m != null) {
          mViews.setImageViewBitmap(viewId, m);
        }
      }
    } 
    else 
    {
      if (file.lastModified() < System.currentTimeMillis() - CACHE_EXPIRE || !file.exists() ) {
        new HttpTransport.SaveResourceToLocalStorageTask(remoteURI, 
            UberSocialPreferences.getImageCachePath() + imageHash, 
            HttpTransport.asMap("Accept", "application/json")
            ) {
          public void onDownloadComplete(final String fileName) {
            
            if (mViews != null) {
              
              if (resizeWidth > 0) {
                try {
                  resizeImage(null, UberSocialPreferences.getImageCachePath() + imageHash, 1000, resizeWidth, roundedcorners);
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            }
            
          }
        }.start();
      }
    }
  }
  
}

/*
 * Takes a photo with the system camera and returns its MediaStore content URI as the result. It
 * first inserts an empty image row, optionally stamped with the last known location, and asks the
 * camera to write into that row. On success it reads the saved file's EXIF orientation and writes
 * the matching degrees into the row. On cancel, or when no camera app exists, it deletes the row
 * and returns RESULT_CANCELED. mPhotoVideoUri is saved in the instance state, so a recreated
 * activity keeps waiting for the camera instead of inserting and launching again.
 */
package com.lantator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.lantator.R;
import com.lantator.UberSocialCustomization;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.net.api.FlurryLogging;

import java.io.File;
import java.io.IOException;

public class PluginTakePhoto extends Activity {
	
	Context context;
	
    /**
     * Request code for the camera launch; onActivityResult does not check it.
     */
    public static final int ACTIVITY_GET_PICTURE = 7;
    public final String TAG = "PluginTakePhoto";
    private final int DIALOG_SDCARD_ERROR			= 199;
    /**
     * Row URI that the camera writes into. It is saved in onSaveInstanceState and restored in
     * onCreate.
     */
    private Uri mPhotoVideoUri;
    public UberSocialPreferences prefs;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        context = this.getBaseContext();
        
        prefs = new UberSocialPreferences(this);
        
        // A saved URI means the camera is already running for this row. Returning here avoids a
        // second insert and a second launch; the result still arrives in onActivityResult.
        if (savedInstanceState != null && savedInstanceState.getParcelable("mPhotoVideoUri") != null)
        {
            mPhotoVideoUri = savedInstanceState.getParcelable("mPhotoVideoUri");
            return;
        }
        
        ContentValues values=new ContentValues();
        
        values.put(MediaStore.Images.Media.TITLE, "Image");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        // Latitude and longitude are stored as strings. Any failure, such as no enabled provider
        // or no last fix, is caught and logged, and the photo is taken without a location.
        if (prefs.isEnableGPS())
        {
            // add location stamp
            try
            {
                LocationManager lm = (LocationManager)getBaseContext().getSystemService(Context.LOCATION_SERVICE);
                Criteria c = new Criteria();
                String provider = lm.getBestProvider(c, true);

                Location currentLocation = lm.getLastKnownLocation(provider);
                values.put(MediaStore.Images.Media.LATITUDE,new Double(currentLocation.getLatitude()).toString());
                values.put(MediaStore.Images.Media.LONGITUDE,new Double(currentLocation.getLongitude()).toString());

            }
            catch (Exception e)
            {
                UCLogger.i(TAG,"Can not determine location: " + e.toString());
            }

        }

        values.put(MediaStore.Video.Media.DESCRIPTION, "Image capture by Galvibex");
        try
        {
            // Inserting into external storage can fail when the storage is unavailable. The
            // activity then shows the SD card dialog, whose OK button finishes it, and the camera
            // is never started.
            mPhotoVideoUri = getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        catch (Exception e)
        {
            try
            {
                e.printStackTrace();
                CrashAvoidanceHelper.showDialog(PluginTakePhoto.this, DIALOG_SDCARD_ERROR);
                return;
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
                CrashAvoidanceHelper.showDialog(PluginTakePhoto.this, DIALOG_SDCARD_ERROR);
                return;
            }
        }

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera save the full image to the row's URI instead of returning
        // a thumbnail.
        i.putExtra(MediaStore.EXTRA_OUTPUT,mPhotoVideoUri);
        
        try
        {
            startActivityForResult(i, ACTIVITY_GET_PICTURE);
        }
        catch (ActivityNotFoundException exc)
        {
            // No camera app handles the intent, so the placeholder row is removed and the activity
            // reports cancellation.
            UCLogger.e(TAG,"Maybe device has no camera",exc);
            onCancel();
            finish();
        }
     
    }


    
    /**
     * Lists the fixed camera folder and deletes each entry whose length is 0. list() returns null
     * when the path is not a readable directory, which is only logged. Failed deletions are
     * ignored.
     */
    protected void cleanUpEmtpyFilesOnAcerK1()
    {
        // Deletes zero byte files from the camera directory
        
        File dir = new File("/sdcard/DCIM/Camera");
        if (dir.exists())
        {

            String[] children = dir.list();
            if (children == null)
            {
                UCLogger.i(TAG, " " + dir.getAbsolutePath() + "  has no children  exist: " + dir.exists());
            }
            else
            {
                for (int i = 0; i < children.length; i++)
                {
                    // get filename and extension
                    File thefile = new File(dir.getAbsolutePath() + "/" + children[i]);
                    long filelength = thefile.length();

                    if (filelength == 0)
                    {
                        try
                        {
                            thefile.delete();

                        }
                        catch (Exception e)
                        {
                        }

                    }
                }
            }
        }

    }    

    /**
     * Queries the DATA column of the URI and returns the file path from the first row, so the URI
     * must match an existing row. The activity manages the cursor, so it is not closed here.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    
  /**
   * Maps the EXIF rotation constants to degrees. For example, ORIENTATION_ROTATE_90 gives 90. Any
   * other value, including normal, mirrored or undefined, gives 0.
   */
  public static  float exifOrientationToDegrees(int exifOrientation)
    {
        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
        {
            return 90;
        }
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
        {
            return 180;
        }
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
        {
            return 270;
        }
        return 0;    
    }

  /**
   * Writes the orientation as a degree string into the row's ORIENTATION column. For example,
   * ORIENTATION_ROTATE_270 becomes "270". A failed update is ignored.
   */
  private void setOrientation(Uri contentUri, int orientation) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        
        
        String degrees = Integer.toString((int)exifOrientationToDegrees(orientation));
        
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.ORIENTATION,degrees);
        try
        {
            getContentResolver().update(contentUri,values,null,null);
        }
        catch (Exception e)
        {
        }
       
    }  
    
    /**
     * Removes the placeholder row so that a cancelled capture leaves no empty image entry. Delete
     * errors are swallowed. It only sets the result, and each caller finishes the activity itself.
     */
    private void onCancel()
    {        
        UCLogger.i(TAG,"Cancelled camera - removing " + mPhotoVideoUri);
        try
        {
            getContentResolver().delete(mPhotoVideoUri,null,null);
            
        }
        catch (Exception e)
        {
        }        
        setResult(RESULT_CANCELED);

    }    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On success the orientation is fixed and the row URI is returned. An IOException while
        // reading EXIF is only printed, and the result is still OK.
        if (resultCode == RESULT_OK) {

        	try
        	{
        		ExifInterface ei = new ExifInterface(getRealPathFromURI(mPhotoVideoUri));
        		setOrientation(mPhotoVideoUri,ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        	}
        	catch (IOException e)
        	{
        		e.printStackTrace();
        	}
        	
              
            Intent myintent = new Intent();
            
            myintent.setData(mPhotoVideoUri);
            setResult(RESULT_OK, myintent);
        }
        else
        {
            onCancel();
        }
        // Finishes on both paths, after the result has been set.
        finish();
        
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mPhotoVideoUri", mPhotoVideoUri);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_SDCARD_ERROR:
                dialog = new AlertDialog.Builder(PluginTakePhoto.this)
                .setIcon(R.drawable.appicon_ut)
                .setMessage(getText(R.string.alert_sdcard_access_failed))
                .setTitle(getText(R.string.dialogtitle_error))
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .create();
                
                
                break;
            default:
                // Unknown ids produce no dialog.
                dialog = null;
        }
        return dialog;
    }
 

    

	@Override
	public void onStart() {
    	super.onStart();
    	// A Flurry session runs for each visible period, opened in onStart and closed in onStop.
    	FlurryLogging.startSession(this, UberSocialCustomization.FLURRY_APP_KEY);
	}
 
	@Override
	public void onStop() {
    	super.onStop();
    	FlurryLogging.endSession(this);
	}

}

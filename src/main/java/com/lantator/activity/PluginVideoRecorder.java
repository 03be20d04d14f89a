/*
 * Launches the system video recorder and returns the recorded video's URI as the result. When the
 * recorder returns a data URI, that URI is passed on. Otherwise the newest row in the external
 * video store is used. On cancel it tries to delete mPhotoVideoUri and returns RESULT_CANCELED. A
 * recreated instance skips the launch and keeps waiting for the result.
 */
package com.lantator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.lantator.R;
import com.lantator.UberSocialCustomization;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.UCLogger;
import com.lantator.net.api.FlurryLogging;

public class PluginVideoRecorder extends Activity {
    
    Context context;
    /**
     * Request code for the recorder launch; onActivityResult does not check it.
     */
    private final int ACTIVITY_GET_PICTURE = 100;
    private final int DIALOG_SDCARD_ERROR			= 199;
    private final int DIALOG_SDCARD_FILE_ERROR			= 200;
    private final String TAG = "PluginVideoRecorder";
    private Uri mPhotoVideoUri;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        context = this.getBaseContext();
        
        if (savedInstanceState != null) {
            // The recorder was already launched before this activity was recreated.
            return;
        }
        
        Uri uri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        
        values.put(MediaStore.Images.Media.MIME_TYPE, "video/3gpp");
        values.put(MediaStore.Images.Media.TITLE, "Image capture by Galvibex");
        try {
            Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            
            // A quality value of 1 asks the recorder for high quality, while 0 would ask for low
            // quality.
            i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1);
            
            startActivityForResult(i,ACTIVITY_GET_PICTURE);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to launch shows the SD card dialog, whose OK button finishes the
            // activity.
            CrashAvoidanceHelper.showDialog(PluginVideoRecorder.this, DIALOG_SDCARD_ERROR);
        }        
    }
        
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (resultCode == RESULT_OK) {
            
            Intent myintent = new Intent();

            if (intent != null && intent.getData() != null){
                myintent.setData(intent.getData());
                setResult(RESULT_OK, myintent);
            }else{
                // No uri returned: fall back to the most recently added video
                String[] projection = {MediaStore.Video.Media._ID};
                // Sorting by _ID descending puts the highest id first, which is the row inserted
                // last. For example, ids 41, 42 and 57 yield 57.
                String sortOrder = MediaStore.Video.VideoColumns._ID + " DESC";
                Cursor cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,projection,null,null,sortOrder);
                try
                {
                    // When the store has no videos, setResult is not called here, so the caller
                    // receives the activity's default result, RESULT_CANCELED.
                    if (cursor.moveToFirst()) {
                        Long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                        Uri uriItem = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        myintent.setData(uriItem);
                        setResult(RESULT_OK, myintent);
                    }
                }
                finally
                {
                    // The cursor is closed in finally so that it is released even if reading the
                    // id throws.
                    cursor.close();
                }       
            }
        }
        else
        {
            UCLogger.i(TAG,"Cancelled video recorder - removing " + mPhotoVideoUri );
            try
            {
                // Delete errors, including those from an unset URI, are caught and ignored.
                getContentResolver().delete(mPhotoVideoUri,null,null);
                
            }
            catch (Exception e)
            {
            }     
            setResult(RESULT_CANCELED);
        }
        // finish only schedules closing the activity, so the log line below still runs.
        finish();
        UCLogger.i(TAG,"onActivity Result called");
        
    }  
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // Both dialogs have an OK button that finishes the activity; unknown ids return null.
            case DIALOG_SDCARD_ERROR:
                dialog = new AlertDialog.Builder(PluginVideoRecorder.this)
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
            case DIALOG_SDCARD_FILE_ERROR:
                dialog = new AlertDialog.Builder(PluginVideoRecorder.this)
                .setIcon(R.drawable.appicon_ut)
                .setMessage(getText(R.string.alert_sdcard_video_file_exists))
                .setTitle(getText(R.string.dialogtitle_error))
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .create();
                
                
                break;               
            default:
                dialog = null;
        }
        return dialog;
    }

	@Override
	public void onStart() {
    	super.onStart();
    	FlurryLogging.startSession(this, UberSocialCustomization.FLURRY_APP_KEY);
	}
 
	@Override
	public void onStop() {
    	super.onStop();
    	FlurryLogging.endSession(this);
	}

    
}

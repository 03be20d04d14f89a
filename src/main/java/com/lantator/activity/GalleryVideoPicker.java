/*
 * Lets the user pick a video through a system chooser and returns the pick to the caller, then
 * finishes. onCreate starts the chooser with request code 1, reusing the picture chooser title.
 * onActivityResult forwards the Intent on RESULT_OK, reports RESULT_CANCELED otherwise and ignores
 * the request code. onStart and onStop bracket an analytics session.
 */
package com.lantator.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lantator.R;
import com.lantator.UberSocialCustomization;
import com.lantator.net.api.FlurryLogging;

/**
 *This class launches a system picker for videos and then hands back the video that was picked
 */
public class GalleryVideoPicker extends Activity
{
	Context context;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = getBaseContext();
        
        
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
       
        startActivityForResult(Intent.createChooser(intent, getText(R.string.get_picture)),1);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Anything other than RESULT_OK reaches the caller as RESULT_CANCELED with no data.
    	if (resultCode == RESULT_OK)
        {             
        	setResult(RESULT_OK, data);
        }
    	else
    	{
    		setResult(RESULT_CANCELED);
    	}
    	
        finish();
    }   
    
	@Override
	public void onStart(){
		super.onStart();
		FlurryLogging.startSession(this, UberSocialCustomization.FLURRY_APP_KEY);
	}

	@Override
	public void onStop(){
		super.onStop();
		FlurryLogging.endSession(this);
	}
}

/*
 * Drives the listener's loading bar around a background step that reads a TaskParamsMediaUpload
 * parameter and returns null.
 */
package com.lantator.net.legacytasks;

import com.lantator.net.legacytasks.base.TaskParams;
import com.lantator.net.legacytasks.base.TaskParamsMediaUpload;
import com.lantator.net.legacytasks.base.UIBackgroundTask;

public class UploadImage extends UIBackgroundTask {

	final String TAG = "UploadImage";
	
	@Override
	protected void onPreExecute() {
		// Every callback here calls the listener without a null check, so it must be set before
		// execute.
		uiInteractionListener.showLoadingBar(
                -1,
                null
        );
	}	
		
	@Override
	protected void onCancelled() {
		uiInteractionListener.hideLoadingBar();
	}
	
	@Override
	protected void onPostExecute(String result) {
		uiInteractionListener.hideLoadingBar();
	}

	@Override
	protected void onProgressUpdate(Integer ... progress) {
		uiInteractionListener.updateLoadingBarProgress(progress[0]);
	}

	@Override
	protected String doInBackground(TaskParams... taskParams) {
        TaskParamsMediaUpload task = (TaskParamsMediaUpload )taskParams[0];
		return null;
	}
}

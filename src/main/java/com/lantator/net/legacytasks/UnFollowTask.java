/*
 * Unfollows one user in the background and reports the outcome through the optional UI listener,
 * which shows a loading bar before the work and hides it when the task finishes or is cancelled.
 */
package com.lantator.net.legacytasks;

import com.lantator.R;
import com.lantator.helper.UCLogger;
import com.lantator.net.legacytasks.base.TaskParams;
import com.lantator.net.legacytasks.base.TaskParamsUsername;
import com.lantator.net.legacytasks.base.UIBackgroundTask;

public class UnFollowTask extends UIBackgroundTask {
	
	final String TAG = "UnFollowTask";

	@Override
	protected void onPreExecute() {
		if(uiInteractionListener != null) uiInteractionListener.showLoadingBar(-1, null);
	}	
		
	@Override
	protected void onCancelled() {
		if(uiInteractionListener != null) uiInteractionListener.hideLoadingBar();
	}
	
	@Override
	protected void onPostExecute(String result) {
		if(uiInteractionListener != null) uiInteractionListener.hideLoadingBar();
	}

	@Override
	protected void onProgressUpdate(Integer ... progress) {
		if(uiInteractionListener != null) uiInteractionListener.updateLoadingBarProgress(progress[0]);
	}

	@Override
	protected String doInBackground(TaskParams... taskParams) {
        // Only the first parameter is used, and it must be a TaskParamsUsername or the cast
        // throws.
        TaskParamsUsername task = (TaskParamsUsername)taskParams[0];
		try {
			task.application.getCachedApi().getTwitterApi().breakFriendship(task.username);
			if(uiInteractionListener != null) uiInteractionListener.showMessage(
                    -1,
                    uiInteractionListener.getTxt(R.string.info_unfollow) + " " + task.username + "."
            );
		} catch (Exception e) {
		    UCLogger.i(TAG + " EXCEPTION",": "+e.toString());
			if(uiInteractionListener != null) uiInteractionListener.showErrorDialog(R.string.alert_connection_failed, R.string.alert_connection_failed_sentence, null);
            // Cancelling after a failure makes AsyncTask call onCancelled instead of
            // onPostExecute, so the loading bar is still hidden. The result is null on both paths.
            cancel(true);
		}
		return null;
	}
	
}

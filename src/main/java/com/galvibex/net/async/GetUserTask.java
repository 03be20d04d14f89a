/*
 * Loads a user profile by name through the application's Twitter API, then tries to attach a
 * profile banner URL, and reports the outcome to a UserCallback. doInBackground wraps either the
 * user or the failure in a UserResult, which is the same type onPostExecute receives.
 * onPostExecute calls onUserLoaded or onError with the stored username, then drops the listener. A
 * listener must be set with setListener before onPostExecute runs, or nothing is reported.
 */
package com.galvibex.net.async;

import com.galvibex.UberSocialApplication;
import com.galvibex.helper.Navigator;
import com.galvibex.model.twitter.User;
import com.solronex.async.AsyncTask;
import com.solronex.helper.LogHelper;
import com.solronex.net.api.twitter.TwitterException;

public class GetUserTask extends AsyncTask<GetUserTask.Params, Void, GetUserTask.UserResult>{

    private UserCallback listener;
    private String username;


    public void setListener(UserCallback listener){
    this.listener = listener;
  }
    
    @Override
    protected UserResult doInBackground(Params... arg) {
        Params params = arg[0];
        User user;
        
        try {
          // Stored on the task because onPostExecute only gets the UserResult and still needs the
          // name for onError.
          this.username = params.username;
          user = params.app.getApiManager().getTwitterApi().getUser(params.username);
          // A null user becomes an exception, so onError always gets an error object rather than a
          // result with both fields null.
          if( user == null ) throw new TwitterException("Error getting user profile", 0);
        } catch (TwitterException e) {
          LogHelper.logErrorWithThrowable("GetUserAsyncTask", "Can't load User", e);
          return new UserResult(null, e);
        } catch (Exception e){
          LogHelper.logErrorWithThrowable("GetUserAsyncTask", "Can't load User",e);
          return new UserResult(null, e);
        }

        // A banner failure is only logged; the user is still returned with profileBannerUrl
        // unchanged.
        try {
          // The banner size argument is the first value returned by Navigator.getDisplaySize.
          user.profileBannerUrl =  params.app.getApiManager().getTwitterApi().getProfileBannerUrl(user.screenName, Navigator.getDisplaySize(params.app)[0]);
        } catch (Exception e){
          LogHelper.logWarning("GetUserAsyncTask", "Can't load Profile Banner info");
        }
        return new UserResult(user, null);
    }

    @Override
    protected void onPostExecute(UserResult result) {
      super.onPostExecute(result);
      if(listener != null){
        if(result.user != null){
          listener.onUserLoaded(result.user);
        } else {
          listener.onError(result.error, username);
        }
        // Cleared after one report, so the callback object is released.
        listener = null;
      }
    }

    public interface UserCallback {
      void onUserLoaded(User user);
      void onError(Exception e, String username);
    }

    public static class UserResult {
      User user;
      Exception error;
      public UserResult(User user, Exception error){
          this.user = user;
          this.error = error;
      }
    }

    public static class Params {
      UberSocialApplication app;
      String username;
      public Params(UberSocialApplication app, String username){
        this.app = app;
        this.username = username;
      }
    }
}

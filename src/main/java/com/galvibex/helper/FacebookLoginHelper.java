/*
 * Runs a two-step Facebook login through LoginManager, requesting read permissions when there is
 * no usable access token and publish permissions afterwards, and reports to a
 * FacebookLoginListener. Each entry point builds a FacebookCallback, registers it on the caller's
 * CallbackManager and starts a login from a Fragment or an Activity. When a result still lacks
 * publish_actions, the callback's handleLoginResult registers itself again and requests publish
 * permissions. The caller must forward its activity results to the same CallbackManager for any
 * callback to fire. fetchFacebookProfile separately loads the user's id and name with a Graph
 * request and stores them in the application preferences.
 */
package com.galvibex.helper;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galvibex.AdConfig;
import com.galvibex.UberSocialApplication;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginHelper {

    /*
    * Requests read permissions first when there is no valid token, then publish permissions.
    * */
    public static void logInWithFragment(final Fragment fragment,
                                         final CallbackManager callbackManager,
                                         final FacebookLoginListener listener) {

        // One handler serves both login steps: the same instance is registered again before the
        // publish request, so its handleLoginResult also sees the second result.
        FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleLoginResult(loginResult);
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onLoginCancelled();
                }
            }

            @Override
            public void onError(FacebookException exception) {
                if (listener != null) {
                    listener.onLoginError(exception);
                }
            }

            // Three outcomes are possible: the token already holds publish_actions,
            // publish_actions was just denied (reported as a cancel, not an error), or the read
            // step succeeded and the publish step follows. A successful publish step lands in the
            // first branch, so onAlreadyGranted also signals a freshly granted publish permission.
            public void handleLoginResult(LoginResult loginResult) {
                if (loginResult.getAccessToken().getPermissions().contains("publish_actions")) {
                    if (listener != null) {
                        listener.onAlreadyGranted();
                    }
                } else if (loginResult.getRecentlyDeniedPermissions().contains("publish_actions")) {
                    if (listener != null) {
                        listener.onLoginCancelled();
                    }
                } else {
                    // In the fragment flow the profile is stored and onLoginSucceeded is called
                    // here, before the publish request starts, so the listener later receives a
                    // second callback for the publish step.
                    fetchFacebookProfile(loginResult.getAccessToken());
                    if (listener != null) {
                        listener.onLoginSucceeded(loginResult);
                    }
                    LoginManager.getInstance().registerCallback(callbackManager, this);
                    LoginManager.getInstance().logInWithPublishPermissions(fragment, Arrays.asList(AdConfig.FACEBOOK_PUBLISH_PERMISSIONS));
                }
            }
        };

        // A live token skips the read step: if it already carries publish_actions the listener is
        // told at once with no login UI, otherwise publish permissions are requested straight
        // away.
        if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
            if (AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions")) {
                if (listener != null) {
                    listener.onAlreadyGranted();
                }
            } else {
                LoginManager.getInstance().registerCallback(callbackManager, callback);
                LoginManager.getInstance().logInWithPublishPermissions(fragment, Arrays.asList(AdConfig.FACEBOOK_PUBLISH_PERMISSIONS));
            }
        } else {
            // No token, or an expired one: start with read permissions and let the callback chain
            // the publish request.
            LoginManager.getInstance().registerCallback(callbackManager, callback);
            LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList(AdConfig.FACEBOOK_READ_PERMISSIONS));
        }
    }

    /**
     * Same flow as logInWithFragment but started from an Activity. Here the read step neither
     * fetches the profile nor calls onLoginSucceeded, so listeners hear only onAlreadyGranted,
     * onLoginCancelled or onLoginError.
     */
    public static void logInWithActivity(final Activity activity,
                                         final CallbackManager callbackManager,
                                         final FacebookLoginListener listener) {

        FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleLoginResult(loginResult);
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onLoginCancelled();
                }
            }

            @Override
            public void onError(FacebookException exception) {
                if (listener != null) {
                    listener.onLoginError(exception);
                }
            }

            public void handleLoginResult(LoginResult loginResult) {
                if (loginResult.getAccessToken().getPermissions().contains("publish_actions")) {
                    if (listener != null) {
                        listener.onAlreadyGranted();
                    }
                } else if (loginResult.getRecentlyDeniedPermissions().contains("publish_actions")) {
                    if (listener != null) {
                        listener.onLoginCancelled();
                    }
                } else {
                    LoginManager.getInstance().registerCallback(callbackManager, this);
                    LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList(AdConfig.FACEBOOK_PUBLISH_PERMISSIONS));
                }
            }
        };

        if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
            if (AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions")) {
                if (listener != null) {
                    listener.onAlreadyGranted();
                }
            } else {
                LoginManager.getInstance().registerCallback(callbackManager, callback);
                LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList(AdConfig.FACEBOOK_PUBLISH_PERMISSIONS));
            }
        } else {
            LoginManager.getInstance().registerCallback(callbackManager, callback);
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(AdConfig.FACEBOOK_READ_PERMISSIONS));
        }
    }

    /**
     * onLoginCancelled covers both a user cancel and a denied publish_actions permission.
     */
    public interface FacebookLoginListener {

        void onAlreadyGranted();

        void onLoginError(FacebookException exception);

        void onLoginSucceeded(LoginResult loginResult);

        void onLoginCancelled();
    }

    /**
     * The request runs asynchronously and the method returns at once; the result goes only to the
     * preferences, never back to the caller. The path is built from the token's user id, for
     * example /12345, and the id and name are read from the raw JSON body.
     */
    public static void fetchFacebookProfile(AccessToken token) {
        /* make the API call */
        new GraphRequest(
                token,
                "/" + token.getUserId(),
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        /* handle the result */
                        try {
                            String responseString = response.getRawResponse();
                            // An error or a null body leaves the stored values untouched.
                            // optString returns an empty string for a missing key, so a response
                            // without a name stores an empty name.
                            if (response.getError() == null && responseString != null) {
                                JSONObject profile = new JSONObject(responseString);
                                String facebook_id = profile.optString("id");
                                String facebook_name = profile.optString("name");
                                UberSocialApplication.getInstance().getPreferences().setFacebookUserName(facebook_name);
                                UberSocialApplication.getInstance().getPreferences().setFacebookUserId(facebook_id);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        ).executeAsync();
    }
}

/*
 * Adds a media URL, a caption and a location to the base task parameters for an upload.
 */
package com.lantator.net.legacytasks.base;

import android.location.Location;

import com.lantator.UberSocialApplication;
import com.lantator.model.twitter.TwitterAccount;

public class TaskParamsMediaUpload extends TaskParams {
    public String mediaUrl;
    public String caption;
    public Location location;
    /**
     * Package-private field that hides the inherited public account. The constructor sets both to
     * the same value, so either reference gives the same account.
     */
    TwitterAccount account;


    public TaskParamsMediaUpload(UberSocialApplication application,
                                 String mediaUrl, String caption, Location location, TwitterAccount account) {
        super(application, account);
        this.mediaUrl = mediaUrl;
        this.caption = caption;
        this.location = location;
        this.account = account;
    }
}

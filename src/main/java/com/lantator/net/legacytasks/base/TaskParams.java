/*
 * Bundles what a legacy background task receives: the application, an optional account, and two
 * flags. Every shorter constructor delegates to the four-argument one, so the defaults are set in
 * one place.
 */
package com.lantator.net.legacytasks.base;

import com.lantator.UberSocialApplication;
import com.lantator.model.twitter.TwitterAccount;

public class TaskParams {
    public UberSocialApplication application;
    public boolean forcedUpdate;
    public boolean doSyncFriends;
    public TwitterAccount account;

    /**
     * Account-specific parameters with default flags: no forced update, and friend sync on.
     */
    public TaskParams(UberSocialApplication application,
                      TwitterAccount account) {
        this(application, account, false, true);
    }

    /**
     * Leaves account null, with forcedUpdate false and doSyncFriends true.
     */
    public TaskParams(UberSocialApplication application) {
        this(application, null, false, true);
    }

    public TaskParams(UberSocialApplication application, boolean forcedUpdate,
                      boolean doSyncFriends) {
        this(application, null, forcedUpdate, doSyncFriends);
    }

    public TaskParams(UberSocialApplication application,
                      TwitterAccount account, boolean forcedUpdate,
                      boolean doSyncFriends) {
        this.application = application;
        this.account = account;
        this.forcedUpdate = forcedUpdate;
        this.doSyncFriends = doSyncFriends;
    }
}

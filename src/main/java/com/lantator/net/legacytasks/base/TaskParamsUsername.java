/*
 * Base task parameters plus a username, with the flags left at their defaults: no forced update,
 * and friend sync on.
 */
package com.lantator.net.legacytasks.base;

import com.lantator.UberSocialApplication;
import com.lantator.model.twitter.TwitterAccount;

public class TaskParamsUsername extends TaskParams {
    public String username;

    public TaskParamsUsername(UberSocialApplication application,
                              String username, TwitterAccount account) {
        super(application, account);
        this.username = username;
    }
}

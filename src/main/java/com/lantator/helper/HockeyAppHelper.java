/*
 * Registers the crash manager with the configured key and a listener whose onCrashesFound returns
 * false. The default account's username, or "--" when none is available, is passed as the user
 * label.
 */
package com.lantator.helper;

import android.app.Activity;

import com.lantator.UberSocialApplication;
import com.lantator.UberSocialCustomization;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.hockeyapp.android.CrashManager;
import com.lantator.net.hockeyapp.android.CrashManagerListener;

public class HockeyAppHelper {
	
	public static void setup(Activity ctx, UberSocialApplication application) {
		TwitterAccount user = null;
		// Any failure while reading the cached default account is swallowed, so registration still
		// happens with the "--" label.
		try{
			user =  application.getCachedApi().getDefaultAccount();
		}catch(Exception ex){
			
		}
		
		
		CrashManagerListener listener = new CrashManagerListener() {
			@Override
			public Boolean onCrashesFound() {
				return false;
			}

		};
		
		if(user != null){
			CrashManager.register(ctx, UberSocialCustomization.HOCKEYAPP_KEY, listener,user.getUsername());
		}else{
			CrashManager.register(ctx, UberSocialCustomization.HOCKEYAPP_KEY, listener,"--");
		}
		
	}

}

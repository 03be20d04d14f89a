/*
 * Supplies the OAuth consumer key and secret, each picked from one of two constants by the
 * UberSocialCustomization.IS_UBERSOCIAL_PRO flag.
 */
package com.lantator.net.oauth;

import android.content.Context;

import com.lantator.UberSocialCustomization;
import com.lantator.helper.UberSocialPreferences;

public class Keys extends OAuthKeys {
    UberSocialPreferences settings;

    public Keys(Context ctx) {
        settings = new UberSocialPreferences(ctx);
    }

    @Override
    public String getConsumerKey() {
        // The secret getter branches on the same flag, so the key and the secret always come from
        // the same pair.
        return UberSocialCustomization.IS_UBERSOCIAL_PRO ? "YOUR_PRO_CONSUMER_KEY" :  "YOUR_CONSUMER_KEY";
    }

    @Override
    public String getConsumerSecret() {
        return  UberSocialCustomization.IS_UBERSOCIAL_PRO ? "YOUR_PRO_CONSUMER_SECRET" : "YOUR_CONSUMER_SECRET";
    }
}

/*
 * Shows a GDPR consent dialog that records the user's choice in shared preferences, and can put
 * the earlier preference values back. The four static "last" fields hold a snapshot of those
 * preferences. They are filled when the class loads and again just before either dialog button
 * writes new values. revert() writes that snapshot back, so it undoes the most recent click, or
 * restores the class-load state if no button has been pressed.
 */
package com.galvibex.misc;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.UberSocialPreferences;

public class GDPRDHelper {
    /**
     * Fetched once when the class loads, so the application object must already exist the first
     * time this class is touched.
     */
    private static final UberSocialPreferences prefs = UberSocialApplication.getApp().getPrefs();
    /**
     * This flag is read at class load and refreshed by readPrefs(). revert() decides between
     * removing and restoring the EU value by the state at the latest snapshot.
     */
    private static boolean lastContainsEUInfo = prefs.containsUserFromEU();
    /**
     * These three fields, together with the EU-presence flag above, mirror the four values that
     * readPrefs() reads back.
     */
    private static boolean lastConsentSent = prefs.isConsentSent();
    private static boolean lastDataCollectionEnabled = prefs.getDataCollectionEnabled();
    private static boolean lastIsUserFromEU = prefs.isUserFromEU();

    static void refreshPrefs(){
        readPrefs();
    }

    /**
     * Returns true only when the MoPub manager exists and gdprApplies() returns TRUE; a missing
     * manager or a null result counts as not in the EU.
     */
    public static boolean isUserInEU(){
        Boolean userInEU = false;
        PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
        if (personalInfoManager != null) {
            userInEU = personalInfoManager.gdprApplies();
        }
        // Checking for null before unboxing avoids a NullPointerException when the SDK cannot yet
        // tell whether GDPR applies.
        return (userInEU == null || !userInEU) ? false : true;
    }

    /**
     * Builds a dialog that cannot be cancelled, so it is closed only through one of its two
     * buttons. Both buttons save the snapshot, then write their choice, and only then call the
     * caller's listener, so that listener already sees the new values.
     */
    public static AlertDialog showDialog(Context context, final DialogInterface.OnClickListener acceptListener, final DialogInterface.OnClickListener declineListener, DialogInterface.OnDismissListener dismissListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setTitle(R.string.alert_gdpr_title)
            .setMessage(R.string.alert_gdpr_text)
            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Taking the snapshot before the writes is what lets revert() restore the
                    // values from before the click.
                    refreshPrefs();
                    prefs.setConsentSent(false);
                    prefs.setDataCollectionEnabled(true);
                    // Both buttons mark the user as being from the EU and reset the consent-sent
                    // flag; they differ only in the data-collection value.
                    prefs.setIsUserFromEU(true);
                    if(acceptListener != null)
                        acceptListener.onClick(dialogInterface,i);
                }
            })
            .setCancelable(false)
            .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    refreshPrefs();
                    prefs.setConsentSent(false);
                    prefs.setDataCollectionEnabled(false);
                    prefs.setIsUserFromEU(true);
                    if(declineListener != null)
                        declineListener.onClick(dialogInterface,i);
                }
            })
            .setOnDismissListener(dismissListener)
            .show();

        // The message view exists only once show() has run; the movement method makes links in the
        // message text clickable.
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        return alertDialog;
    }

    /**
     * If the EU key was absent at snapshot time, the key is removed rather than given a default
     * value, so "never asked" stays distinct from false.
     */
    public static void revert(){
        if(!lastContainsEUInfo)
            prefs.removeUserFromEU();
        else
            prefs.setIsUserFromEU(lastIsUserFromEU);

        prefs.setConsentSent(lastConsentSent);
        prefs.setDataCollectionEnabled(lastDataCollectionEnabled);
    }

    private static void readPrefs(){
        lastContainsEUInfo = prefs.containsUserFromEU();
        lastConsentSent = prefs.isConsentSent();
        lastDataCollectionEnabled = prefs.getDataCollectionEnabled();
        lastIsUserFromEU = prefs.isUserFromEU();
    }
}

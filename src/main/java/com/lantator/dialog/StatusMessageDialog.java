/*
 * Builds the "Attention" alert that shows the important message from the app preferences. When the
 * preferences ask for the e-mail, the alert carries a text field prefilled with the default
 * address. Send can first open MobileViewActivity and finish the caller, then saves the address on
 * a background thread and shows a thanks toast on the UI thread. Cancel only performs that same
 * optional redirect. Otherwise the alert has just an OK button. The caller must show the returned
 * dialog.
 */
package com.lantator.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.activity.MobileViewActivity;
import com.lantator.net.api.UberCoreAPI;
import com.lantator.net.oauth.Keys;

public class StatusMessageDialog {

    private static final String TAG = "StatusMessageDialog";

    /**
     * The activity's application must be UberSocialApplication; otherwise the cast throws.
     */
    public static Dialog create(final Activity context){
        Dialog dialog;

        final UberSocialApplication application = (UberSocialApplication)context.getApplication();

        if (application.getPrefs().getImportantShowEmail()){
            LayoutInflater factory = LayoutInflater.from(context);
            final View textEntryView = factory.inflate(R.layout.simple_text_entry, null);
            EditText e = (EditText)textEntryView.findViewById(R.id.text_edit);
            e.setHint("Your e-mail address");
            e.setText(UberCoreAPI.getDefaultEmailAddress(context));
            dialog = new AlertDialog.Builder(context)
                .setIcon(R.drawable.alerticon)
                .setTitle("Attention")
                .setMessage(((UberSocialApplication)context.getApplication()).getPrefs().getImportantMessage())
                .setView(textEntryView)
                .setPositiveButton(R.string.label_send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final EditText e = (EditText)textEntryView.findViewById(R.id.text_edit);
                        if (application.getPrefs().isWebViewEnabled()){
                            Intent intent = new Intent(context, MobileViewActivity.class);
                            context.startActivity(intent);
                            // The caller finishes before the save thread starts, and the thread
                            // still uses this activity as its context.
                            context.finish();
                        }
                        Thread t = new Thread(new Runnable(){

                            public void run() {
                               // Each send builds a fresh UberCoreAPI from the default account,
                               // the stored preferences and new keys.
                               UberCoreAPI coreAPI = new UberCoreAPI(application.getCachedApi().getDefaultAccount(),application.getPrefs().getPreferences(),new Keys(context));
                               if (coreAPI.updateEmailAddress(e.getText().toString(), context)){
                                   Log.i(TAG,"Email saved successfully");
                               } else{
                                   Log.i(TAG,"ERROR while  saving email address");
                               }
                               // The thanks toast is shown whether or not the save succeeded; the
                               // outcome is only logged.
                               context.runOnUiThread(new Runnable(){

                                    public void run() {
                                        Toast.makeText(context,"Thanks for providing your e-mail address.",Toast.LENGTH_LONG).show();
                                    }

                               });
                            }

                        });
                        t.start();

                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (application.getPrefs().isWebViewEnabled()){
                            Intent intent = new Intent(context,MobileViewActivity.class);
                            context.startActivity(intent);
                            context.finish();
                        }
                    }
                })
                .create();
        } else {
            LayoutInflater factory = LayoutInflater.from(context);
            final View textEntryView = factory.inflate(R.layout.simple_text_entry, null);
            EditText text = (EditText)textEntryView.findViewById(R.id.text_edit);

            // A plain alert with the message and one OK button, which closes it.
            dialog = new AlertDialog.Builder(context)
            .setIcon(R.drawable.alerticon)
            .setTitle("Attention")
            .setMessage(application.getPrefs().getImportantMessage())
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText text = (EditText)textEntryView.findViewById(R.id.text_edit);
                    }
                })
            .create();
        }

        return dialog;
    }



}

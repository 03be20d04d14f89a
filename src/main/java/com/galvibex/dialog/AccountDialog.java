/*
 * Builds a window with one button per Twitter account known to the application's API, and reports
 * a pick or a cancel to subclass hooks. onCreate inflates the layout and adds the account buttons,
 * and onStart wires the cancel button. Both pass every button through applyTextSize, so all text
 * follows the font size preference.
 */
package com.galvibex.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ViewUtils;
import com.galvibex.model.twitter.TwitterAccount;
import com.lantator.R;

public abstract class AccountDialog extends android.support.v7.app.l {

    public interface Callback {
        void onDone();
    }

    Activity activity;
    LinearLayout buttonBox;

    public AccountDialog(Activity context) {
        super(context);

        this.activity = context;
    }

    /**
     * This is the cached text size in pixels. -1 means it is not computed yet, so the preference
     * is read at most once per instance.
     */
    private int textSize = -1;

    void applyTextSize(TextView field) {

        if (this.textSize == -1) {
            int textSizeSetting = UberSocialApplication.getInstance().getPreferences().getFontSize();
            // The preference value is treated as dp and converted to pixels, which is why
            // setTextSize below uses COMPLEX_UNIT_PX.
            this.textSize = ViewUtils.dpToPx(getContext(), textSizeSetting);
        }

        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);

    }

    @Override
    public void onStart() {
        Button cancelButton = (Button) findViewById(R.id.buttonCancel);

        applyTextSize(cancelButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dismisses first and then calls onCancelled, so the subclass hook runs after
                // dismiss has been requested.
                dismiss();

                onCancelled();

            }
        });


    }

    public abstract void onAccountSelected(int whichAccount);

    public abstract void onCancelled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_accounts);

        setTitle(activity.getText(R.string.dialog_complete_action_using));

        buttonBox = (LinearLayout) findViewById(R.id.buttonBox);

        UberSocialApplication app = (UberSocialApplication) activity.getApplication();
        for (final TwitterAccount account : app.getTwitterApi().getAccounts()) {
            // Create a new button
            Button b = new Button(new android.support.v7.view.d(
                    activity, R.style.TweetDialog_Button), null,
                    R.style.TweetDialog_Button);
            // The account id is stored in the view tag, and the click handler reads it back from
            // the clicked view.
            b.setTag(new Integer(account.getAccountId()));
            b.setText(account.toString());
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This only reports the id. The window stays open unless the subclass
                    // dismisses it.
                    onAccountSelected(((Integer) v.getTag()).intValue());
                }
            });

            applyTextSize(b);

            Log.i("AccountDialog", "AccountDialog::onCreate >> " + account.toString());
            // Each button is inserted at index 0, ahead of the previous ones. Accounts therefore
            // appear in the reverse of the order getAccounts returns them, and above any views
            // already in buttonBox.
            buttonBox.addView(b, 0);
        }
    }

}

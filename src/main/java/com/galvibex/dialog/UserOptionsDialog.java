/*
 * Shows an options dialog for one screen name, offering its profile, a direct message or a reply.
 * onCreate sets the layout and title. onStart wires each button to a Navigator call and then
 * dismisses the dialog. Buttons looked up by id get a text size taken from the font-size
 * preference, computed once and cached as in TweetOptionsDialog.
 */
package com.galvibex.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.galvibex.UberSocialApplication;
import com.galvibex.helper.Navigator;
import com.galvibex.helper.ViewUtils;
import com.galvibex.net.interaction.TaskListener;
import com.lantator.R;

public class UserOptionsDialog extends android.support.v7.app.l
{

    String screenName;
    /**
     * -1 means the pixel size is not yet computed; applyTextSize fills it on the first Button
     * lookup.
     */
    int cachedTextSize = -1;

    TaskListener listener;
    Context context;

    public UserOptionsDialog(Context context, String screenName, TaskListener listener)
    {
        super(context);
        this.screenName = screenName;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Overridden so the three buttons fetched in onStart get the preference text size without
     * separate calls.
     */
    @Override
    public View findViewById(final int id) {
        final View view = super.findViewById(id);
        if (view instanceof Button) {
            applyTextSize((Button) view);
        }
        return view;
    }

    void applyTextSize(final Button button) {
        if (cachedTextSize == -1) {
            final int textSizeSetting = UberSocialApplication.getInstance().getPreferences().getFontSize();
            this.cachedTextSize = ViewUtils.dpToPx(getContext(), textSizeSetting);
        }
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, cachedTextSize);
    }

    @Override
    public void onStart()
    {

        Button profile = (Button) findViewById(R.id.buttonProfile);
        profile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
               	
            		// Passes -1 as the account id, unlike TweetOptionsDialog, which passes the
            		// tweet's account.
            		Navigator.openProfile(context, screenName, -1);
        		
        		UserOptionsDialog.this.dismiss();
            }
        });

        Button dm = (Button) findViewById(R.id.buttonDirect);
        dm.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Navigator.openDirectMessage(context, screenName,0,UserOptionsDialog.this.listener);
                UserOptionsDialog.this.dismiss();
            }
        });

        Button reply = (Button) findViewById(R.id.buttonReply);
        reply.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The composer opens prefilled with the mention, e.g. "@example" for screen name
                // "example".
                Navigator.startTweetComposer(context, "@" + screenName, -1, 0, -1, null,
                        "", null);
                UserOptionsDialog.this.dismiss();
            }
        });
        // All three actions are always shown, whatever the layout's default visibility.
        profile.setVisibility(View.VISIBLE);
        dm.setVisibility(View.VISIBLE);
        reply.setVisibility(View.VISIBLE);
        
        
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_user);
		setTitle(getContext().getText(R.string.dialogtitle_user_options));
	}
}

/*
 * Full-screen notice that a premium theme is not supported. It reads the theme name from
 * preferences and formats it into the message. For one specific theme name it appends extra text
 * and makes the phrase "official app" a link to a store page. The two buttons either close the
 * notice or open the theme selector.
 */
package com.lantator.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.helper.UberSocialPreferences;

public class PremiumThemeFoundActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.main_premium_theme_found);
		
		if(this.getSupportActionBar() != null)
			this.getSupportActionBar().hide();
		
		UberSocialApplication app = UberSocialApplication.getApp(this);
		// A missing app or missing preferences leave the name null, which shows as "unknown" and
		// never matches the special theme.
		UberSocialPreferences prefs = (app != null) ? app.getPrefs() : null; 
		String themeNameForWarnDialog = (prefs != null) ? prefs.getSomething("themeNameForWarnDialog") : null;
		// Case-insensitive match against one fixed theme name.
		boolean fCentTheme = !TextUtils.isEmpty(themeNameForWarnDialog) && 
							themeNameForWarnDialog.equalsIgnoreCase("uber50deluxe");
		
		String specialPart = fCentTheme ? getString(R.string.message_premium_theme_not_supported_50cent) : "";
		
		TextView message = (TextView)findViewById(R.id.message);
		// Two format arguments are used: the theme name, or "unknown", and the special text with a
		// space in front. When the theme is not special, the second argument is just a single
		// space.
		String theMessage = String.format(getString(R.string.message_premium_theme_not_supported),
											TextUtils.isEmpty(themeNameForWarnDialog) ? "unknown" : themeNameForWarnDialog,
												" " + specialPart);
		
		if(fCentTheme)
		{
			// The span must cover "official app", which is 12 characters. It runs from linkStart
			// to linkEnd + 1, that is linkStart + 12 exclusive. For example, if the phrase starts
			// at 40, the span is 40 to 52. This relies on the special text containing that phrase.
			int linkStart = theMessage.indexOf("official app");
			int linkEnd = linkStart + 11;
			// ClickableSpan receives taps only when the TextView has LinkMovementMethod set.
			message.setMovementMethod(LinkMovementMethod.getInstance());
			// SPANNABLE makes getText return a Spannable, so the cast below works and spans can be
			// added.
			message.setText(theMessage, TextView.BufferType.SPANNABLE);
			Spannable spans = (Spannable)message.getText();
			ClickableSpan clickSpan = new ClickableSpan()
			{
				@Override
				public void onClick(View v) 
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.shoutem.n31513&hl=en"));
                    PremiumThemeFoundActivity.this.startActivity(intent);
				}
			};
			
			spans.setSpan(clickSpan, linkStart, linkEnd + 1,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else
		{
			message.setText(theMessage);
		}
		
		View noThanksBtn = this.findViewById(R.id.button_no_thanks);
		View pickColorBtn = this.findViewById(R.id.button_pick_color_theme);
		noThanksBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		pickColorBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Opens the theme selector and then closes this notice.
				PremiumThemeFoundActivity.this.startActivity(new Intent(PremiumThemeFoundActivity.this, ThemeSelectorActivity.class));
				finish();
			}
		});
	}
	
	
}

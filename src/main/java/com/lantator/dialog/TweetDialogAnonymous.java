/*
 * Builds a dialog of actions for one tweet. onCreate sets the content view through assignLayout,
 * and each onStart then fills the links container and wires the fixed profile, copy, map and share
 * buttons. onStart adds one generated button for each link span, mention, hashtag and phone number
 * in the tweet. The layout must already be set before onStart and addButton run, because both look
 * up views by id. Each generated button gets a private listener holding its own string; on click
 * it dismisses the dialog and hands off to the dialer, a profile or list screen, a search, or a
 * view intent.
 */
package com.lantator.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lantator.R;
import com.lantator.helper.ActivityHelper;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.Tweet;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.legacytasks.TwitterHandler;
import com.lantator.net.legacytasks.base.UIInteractionListener;
import com.lantator.ui.MyLinkify;
import com.lantator.ui.StringSpanInfo;
import com.lantator.ui.StringUrlSpan;

import java.util.regex.Matcher;

/**
 * Dialog offering actions for a tweet (profile, copy, map, share) and buttons
 * for the links, mentions, hashtags and phone numbers it contains.
 * 
 */
public class TweetDialogAnonymous extends Dialog {
	LinearLayout layout;
	Tweet currentStatus;
	Activity context;
	private static final String TAG = "TweetDialogAnonymous";
	UIInteractionListener uiInteractionListener;

	protected LayoutInflater mInflater;

	public TweetDialogAnonymous(Activity context, Tweet status,
			UIInteractionListener uiInteractionListener) {
		super(context);
		this.currentStatus = status;
		this.uiInteractionListener = uiInteractionListener;
		this.context = context;
		// If LayoutInflater.from throws, the exception is only printed and mInflater stays null,
		// yet addButton relies on it.
		try {
			mInflater = LayoutInflater.from(this.context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the tweet's display spans into buttons. A StringSpanInfo span shows its display text
	 * but opens its clickLink. Any other span gets a button only when its URL starts with "@" or
	 * "#", and is skipped otherwise.
	 */
	protected void populateLinks(LinearLayout buttonHolder) {
		// onStart runs on every showing of the dialog, so the old buttons are cleared first;
		// without this they would pile up.
		buttonHolder.removeAllViews();
		StringUrlSpan text = currentStatus.getDisplayText();
		URLSpan[] spans = text.getSpans();

		for (URLSpan span : spans) {

			if (span instanceof StringSpanInfo) {
				StringSpanInfo linkSpan = (StringSpanInfo) span;
				addButton(buttonHolder, linkSpan.display.toString(),
						new UrlClickListener(linkSpan.clickLink.toString()));
			} else {
				String itemText = span.getURL().toString();
				if (itemText.startsWith("@")) {
					addButton(buttonHolder, itemText,
							new MentionClickListener(itemText));
				} else if (itemText.startsWith("#")) {
					addButton(buttonHolder, itemText,
							new HashtagClickListener(itemText));
				}
			}
		}

		// do phone numbers
		Matcher m = MyLinkify.PHONE_PATTERN.matcher(currentStatus.getText()
				+ " ");
		// The loop ends at the first match whose trimmed text is one character or shorter, so a
		// match like "5 " (trimmed to "5") also drops any numbers after it.
		while (m.find() && m.group().trim().length() > 1) {
			addButton(buttonHolder, m.group().trim(),
					new PhoneClickListener(m.group().trim()));
		}
	}

	/**
	 * Each call appends a button and then a divider. The divider borrows the layout params of the
	 * layout's referenceDivider view, so the content view must be set before this runs.
	 */
	private void addButton(LinearLayout buttonHolder, String title,
			View.OnClickListener clickListener) {

		Button b = (Button) mInflater.inflate(R.layout.referencebutton, null);
		b.setText(title);

		// Titles starting with "@" get the profile icon; URLs, hashtags and phone numbers get the
		// generic view icon.
		if (title.startsWith("@")) {
			b.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
					.getDrawable(R.drawable.tweet_viewprofile), null, null,
					null);
		} else {
			b.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
					.getDrawable(R.drawable.tweet_view), null, null, null);
		}

		b.setOnClickListener(clickListener);
		buttonHolder.addView(b);

		View divider = new View(context);
		divider.setLayoutParams(findViewById(R.id.referenceDivider)
				.getLayoutParams());
		divider.setBackgroundResource(R.drawable.dock_bar_sep_gradient);
		buttonHolder.addView(divider);

		buttonHolder.invalidate();

	}

	@Override
	public void onStart() {

		populateLinks((LinearLayout) findViewById(R.id.links));

		// make profile button
		Button buttonProfile = (Button) findViewById(R.id.buttonProfile);
		buttonProfile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no tweet, the profile click only dismisses the dialog.
				if (currentStatus != null) {
					ActivityHelper.showProfile(context,
							currentStatus.user_screenname,
							currentStatus.account_id);
				}
				dismiss();
			}

		});

		// copy button
		Button buttonCopy = (Button) findViewById(R.id.buttonCopy);
		buttonCopy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TwitterHandler.tweetCopyToClipBoard(context, currentStatus);

				dismiss();
			}
		});

		// make map button
		Button buttonMap = (Button) findViewById(R.id.buttonMap);
		buttonMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The query is "latitude,longitude" followed by a space, e.g. 52.5 and 13.4 give
				// "q=52.5,13.4 ".
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://maps.google.com/maps?q="
								+ currentStatus.latitude + ","
								+ currentStatus.longitude + " "));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("com.android.browser.application_id",
						context.getPackageName());
				context.startActivity(intent);
				dismiss();
				FlurryLogging.trackEvent("tweet", "show_map");
			}

		});
		View buttonMapDidvider = findViewById(R.id.buttonMapDivider);
		// A zero value in either coordinate counts as "no location", so a point exactly on the
		// equator or the prime meridian also hides the button and its divider.
		if (currentStatus.latitude != 0 && currentStatus.longitude != 0) {
			buttonMap.setVisibility(View.VISIBLE);
			buttonMapDidvider.setVisibility(View.VISIBLE);
		} else {
			buttonMap.setVisibility(View.GONE);
			buttonMapDidvider.setVisibility(View.GONE);
		}

		// share button
		Button buttonShare = (Button) findViewById(R.id.buttonShare);
		buttonShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TwitterHandler.tweetShare(context, currentStatus,
						uiInteractionListener);
				dismiss();
			}

		});

		buttonProfile.setVisibility(View.VISIBLE);
		ScrollView s = (ScrollView) findViewById(R.id.scrollView);
		// Scrolls back to the top so that each showing starts at the head of the content.
		s.scrollTo(0, 0);
	}

	/**
	 * Called from onCreate. An override must supply a layout with every id that onStart and
	 * addButton look up: links, buttonProfile, buttonCopy, buttonMap, buttonMapDivider,
	 * buttonShare, scrollView and referenceDivider.
	 */
	protected void assignLayout() {
		setContentView(R.layout.dialog_tweet_anonymous);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		assignLayout();
		setTitle(context.getText(R.string.dialogtitle_tweet_options));
		layout = (LinearLayout) findViewById(R.id.list);

	}

	/**
	 * Internal class used to open a phone number in the dialer
	 */
	private class PhoneClickListener implements View.OnClickListener {
		private String number;

		protected PhoneClickListener(String number) {
			this.number = number;

		}

		public void onClick(View v) {
			TweetDialogAnonymous.this.dismiss();
			Intent intent = new Intent(Intent.ACTION_DIAL);
			// ACTION_DIAL opens the dialer with the number filled in but places no call.
			intent.setData(Uri.parse("tel:" + number.trim()));
			context.startActivity(intent);
			FlurryLogging.trackEvent("tweetdialog", "phone", number);
		}
	}

	/**
	 * Internal class used to open "@name" contained in a tweet as a profile,
	 * or "@name/list" as a list, as a result of clicking in the link list
	 * items
	 * 
	 */
	private class MentionClickListener implements View.OnClickListener {
		private String username;

		protected MentionClickListener(String username) {
			this.username = username;

		}

		public void onClick(View v) {
			TweetDialogAnonymous.this.dismiss();
			// A mention without a slash opens a profile with the "@" stripped, e.g. "@alice"
			// becomes "alice".
			if (!username.trim().contains("/")) {
				ActivityHelper.showProfile(context,
						username.trim().substring(1),
						currentStatus.account_id);
				FlurryLogging.trackEvent("tweetdialog", "open_profile");
			} else {
				// "@alice/friends" becomes "/alice/friends". Because the field is overwritten, a
				// repeat gives the same string: substring(1) drops the leading "/" and then it is
				// added back.
				username = "/" + username.trim().substring(1);
				ActivityHelper.openList(getContext(), username);
				FlurryLogging.trackEvent("tweetdialog", "open_list");
			}
		}
	}

	/**
	 * Internal class used to search for a "#hashtag" contained in a tweet as
	 * a result of clicking in the link list items
	 * 
	 */
	private class HashtagClickListener implements View.OnClickListener {
		private String text;

		protected HashtagClickListener(String hashtag) {

			this.text = hashtag;

		}

		public void onClick(View v) {
			TweetDialogAnonymous.this.dismiss();
			// The search text keeps its leading "#".
			ActivityHelper.performSearch(context, text.trim());
			FlurryLogging.trackEvent("tweetdialog", "hashtag", text);
		}
	}

	/**
	 * Internal class used to open URLs contained in a tweet in a viewer as a
	 * result of clicking in the link list items
	 * 
	 */
	private class UrlClickListener implements View.OnClickListener {
		private String link;

		protected UrlClickListener(String link) {

			this.link = link;

		}

		public void onClick(View v) {
			TweetDialogAnonymous.this.dismiss();
			if (!link.startsWith("http")) {
				link = "http://" + link;
			}
			Uri uri = Uri.parse(link);
			FlurryLogging.trackEvent("tweetdialog", "url", link);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			UCLogger.d(TAG, "Following uri with realname "
					+ uri.toString() + " but t.co: " + uri.toString());
			context.startActivity(intent);
		}
	}

}

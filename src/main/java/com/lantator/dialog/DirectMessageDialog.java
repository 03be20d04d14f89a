/*
 * Shows an options dialog for one direct message. On start it scans the message text for web
 * links, mentions, hashtags, mail addresses and phone numbers, and turns each match into a button
 * that opens the matching target. It then wires fixed buttons that show the sender's profile,
 * start a direct message to the sender, share the text, or delete the message. Deleting runs the
 * remote call and the local removal on a background task, then, on the UI thread, drops the
 * message from whichever adapter was given through setMessagesAdapter and notifies the shared
 * listener. The cached API comes from the application once, in the constructor, and every action
 * uses it.
 */
package com.lantator.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.fragments.uberbarfragments.DirectMessageFragment;
import com.lantator.helper.ActivityHelper;
import com.lantator.helper.HashtagHelper;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.CommunicationEntity;
import com.lantator.model.twitter.DirectMessage;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.legacytasks.base.UIInteractionListener;
import com.lantator.ui.MyLinkify;
import com.lantator.ui.adapter.MessageAdapter;
import com.lantator.ui.adapter.MessageThreadsdapter;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DirectMessageDialog extends Dialog {
	private static final String TAG = "DirectMessageDialog";
	private DirectMessage currentMessage;
	private Activity activity;
	private TwitterApiPlus api;
	private UIInteractionListener uiInteractionListener;
	/**
	 * Raw list of the matched strings, rebuilt on every populateLinks call in this order: URLs,
	 * mentions, hashtags, mail addresses, phone numbers. There is no de-duplication, so a text
	 * matched by two patterns gets two buttons.
	 */
	private ArrayList tweetlinkarr;
	/**
	 * Optional; while null, a successful delete skips the list update and still notifies the
	 * listener.
	 */
	private ListAdapter adapter;

	/**
	 * Must be called before a delete finishes to take effect, because onPostExecute reads the
	 * field at that moment.
	 */
	public void setMessagesAdapter(ListAdapter adapter) {
		this.adapter = adapter;
	}

	public DirectMessageDialog(Activity activity, DirectMessage currentMessage,
			UIInteractionListener uiInteractionListener) {
		super(activity);
		this.activity = activity;
		this.currentMessage = currentMessage;
		this.uiInteractionListener = uiInteractionListener;
		// The cast requires the activity's application to be UberSocialApplication; otherwise
		// construction throws ClassCastException.
		api = ((UberSocialApplication) this.activity.getApplication())
				.getCachedApi();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directmessagedialog);
		setTitle(R.string.dialogtitle_dm_options);
	}

	/**
	 * Each match becomes a button followed by a divider view, so the holder ends up alternating
	 * button, divider, button, divider.
	 */
	public void populateLinks(LinearLayout buttonHolder) {

		LayoutInflater mInflater = LayoutInflater.from(getContext());

		tweetlinkarr = new ArrayList();
		Matcher m = MyLinkify.WEB_URL_PATTERN.matcher(currentMessage.getText());

		// Unlike the later patterns, URL matches are added with no minimum-length check.
		while (m.find()) {
			tweetlinkarr.add(m.group());

		}

		Pattern pattern = TwitterApiPlus.USER_MATCHER;
		m = pattern.matcher(currentMessage.getText());
		// Matches that trim to one character or less, such as a bare "@", are skipped. Later
		// matches of the same pattern are still collected.
		while (m.find()) {
			if (m.group().trim().length() > 1)
				tweetlinkarr.add(m.group());

		}
		pattern = HashtagHelper.HASHTAG_MATCHER;
		m = pattern.matcher(currentMessage.getText());
		while (m.find()) {
			if (m.group().trim().length() > 1)
				tweetlinkarr.add(m.group());
		}
		m = MyLinkify.EMAIL_ADDRESS_PATTERN.matcher(currentMessage.getText());
		while (m.find()) {
			if (m.group().trim().length() > 1)
				tweetlinkarr.add(m.group());
		}
		m = MyLinkify.PHONE_PATTERN.matcher(currentMessage.getText());
		while (m.find()) {
			if (m.group().trim().length() > 1)
				tweetlinkarr.add(m.group());
		}

		// Clearing first keeps repeated onStart calls from stacking duplicate buttons.
		buttonHolder.removeAllViews();

		for (Object mygroup : tweetlinkarr.toArray()) {
			Button b = (Button) mInflater.inflate(R.layout.referencebutton,
					null);
			Log.i(TAG, "Button: " + ((String) mygroup).trim());
			b.setText(((String) mygroup).trim());
			// Mentions get the profile icon; every other reference, including hashtags, gets the
			// generic view icon.
			if (((String) mygroup).trim().startsWith("@")) {
				b.setCompoundDrawablesWithIntrinsicBounds(getContext()
						.getResources().getDrawable(
								R.drawable.tweet_viewprofile), null, null, null);
			} else {
				b.setCompoundDrawablesWithIntrinsicBounds(getContext()
						.getResources().getDrawable(R.drawable.tweet_view),
						null, null, null);
			}

			// Opens the reference: profile, list, search, phone, mail or web link
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// The dialog closes before any branch runs, even if opening the target then
					// fails.
					DirectMessageDialog.this.dismiss();
					String group = ((Button) v).getText().toString();
					if (group.trim().startsWith("@")) {
						// A mention containing "/" is treated as a list, for example
						// "@bob/friends" becomes "/bob/friends".
						if (!group.trim().contains("/")) {
							try {
								group = "twitter://com.lantator.twidroidprofile/"
										+ group.trim().substring(1);
								int account_id = api.getAccountByUserId(
										currentMessage.account_user_id)
										.getAccountId();
								ActivityHelper.showProfile(getContext(), group,
										account_id);
							} catch (Exception e) {
								UCLogger.e(TAG,
										"error opening profile", e);
							}
						} else {
							try {
								group = "/" + group.trim().substring(1);
								ActivityHelper.openList(getContext(), group);
							} catch (Exception e) {
								UCLogger.e(TAG,
										"error opening list");
							}

						}

					} else if (group.trim().startsWith("#")) {
						ActivityHelper.performSearch(getContext(),
								group.trim());
						// A hashtag search also finishes the hosting activity.
						activity.finish();

					} else {

						// The whole reference must be a phone number, so URL or mail text with
						// digits stays out of the dialer; "http" also keeps links out.
						if (MyLinkify.PHONE_PATTERN.matcher(group.trim()).matches()
								&& !group.trim().contains("http")) {
							// The button text was trimmed when set, so the group carries no
							// surrounding spaces here.
							Uri uri = Uri.parse("tel:" + group);
							Context context = getContext();
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							intent.putExtra(Browser.EXTRA_APPLICATION_ID,
									context.getPackageName());

							context.startActivity(intent);
							return;

						} else if (MyLinkify.EMAIL_ADDRESS_PATTERN.matcher(
								group).find()) {
							Uri uri = Uri.parse("mailto:" + group);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							getContext().startActivity(intent);
							return;
						} else if (!group.startsWith("http"))
							group = "http://" + group;

						Uri uri = Uri.parse(group);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						intent.putExtra(Browser.EXTRA_APPLICATION_ID,
								getContext().getPackageName());

						getContext().startActivity(intent);
					}
					// Reached only for the profile, list, hashtag and web branches; the phone and
					// mail branches return early.
					Log.i(TAG, "Url after parsing: " + group);
				}
			});
			buttonHolder.addView(b);
			View divider = new View(getContext());
			// Borrows the layout params of the layout's referenceDivider so every separator sizes
			// like it.
			divider.setLayoutParams(findViewById(R.id.referenceDivider)
					.getLayoutParams());

			divider.setBackgroundResource(R.drawable.dock_bar_sep_gradient);
			buttonHolder.addView(divider);
			buttonHolder.invalidate();
		}
	}

	@Override
	public void onStart() {
		// Runs outside the try below and again on every start, so the links always reflect
		// currentMessage.
		populateLinks((LinearLayout) findViewById(R.id.links));
		try {
			Button buttonProfile = (Button) findViewById(R.id.buttonProfile);
			buttonProfile.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (currentMessage != null) {
						Log.i(TAG,
								"show profile clicked : " + currentMessage.user_screenname);
						TwitterAccount acc = api
								.getAccountByUserId(currentMessage.account_user_id);
						// The profile opens only when the message's user id maps to a stored
						// account; otherwise a toast reports it and the dialog stays open.
						if (acc != null) {
							int account_id = acc.getAccountId();
							ActivityHelper.showProfile(getContext(),
									currentMessage.user_screenname, account_id);
							dismiss();
						} else {
							Toast
									.makeText(getContext(),
											"Cant't find account",
											Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			Button buttonDirect = (Button) findViewById(R.id.buttonDirect);
			buttonDirect.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					ActivityHelper.sendDirectMessage(getContext(), currentMessage.user_screenname,uiInteractionListener);
					dismiss();
				}
			});
			Button buttonShare = (Button) findViewById(R.id.buttonShare);
			buttonShare.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (currentMessage != null) {
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent
								.putExtra(
										Intent.EXTRA_SUBJECT,
										getContext()
												.getText(
														R.string.dialog_button_share_title));
						// For example, sender "bob" and text "hi" give "@bob:", a blank line,
						// "hi", a blank line, then the share suffix string.
						sendIntent
								.putExtra(
										Intent.EXTRA_TEXT,
										"@"
												+ currentMessage.user_screenname
												+ ":\n\n"
												+ currentMessage.getText()
												+ "\n\n"
												+ getContext()
														.getText(
																R.string.dialog_button_share_text1));
						// Extra keys carry the raw message fields for receivers that read them;
						// plain share targets use only the subject and text.
						sendIntent.putExtra("direct_message",
								currentMessage.getText());
						sendIntent.putExtra("direct_message_id",
								currentMessage.getId());
						sendIntent.putExtra("name",
								currentMessage.user_name);
						sendIntent.putExtra("screenname",
								currentMessage.user_screenname);
						sendIntent.putExtra("avatar",
								currentMessage.getUserAvatarForResolution());
						sendIntent.setType("text/plain");
						getContext().startActivity(
								Intent.createChooser(sendIntent, null));
					}
					// Closes even when there is no message to share.
					dismiss();
				}
			});
			Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
			buttonDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					new AsyncTask<DirectMessage, Void, Exception>() {

						@Override
						protected void onPreExecute() {
							uiInteractionListener.showLoadingBar(
									R.string.info_deleting, null);
						}

						@Override
						protected Exception doInBackground(final DirectMessage... params) {
							Exception exception = null;
							try {
								// The remote delete runs first; if it throws, the local copy is
								// kept and the error is returned.
								api.getTwitterApi().destroyDirectMessage(
										params[0].getId());
								api.deleteMessage(params[0].getId());
							} catch (Exception e) {
								exception = e;
								e.printStackTrace();
							}

							// A null result means both deletes succeeded.
							return exception;
						}

						@Override
						protected void onPostExecute(final Exception result) {
							super.onPostExecute(result);
							// The dialog and loading bar close whatever the result.
							DirectMessageDialog.this.dismiss();
							uiInteractionListener.hideLoadingBar();
							if (result == null) {
								try {
									if (adapter != null) {

										// Thread adapters remove by object equality, while
										// MessageAdapter is searched below by id.
										if (adapter instanceof MessageThreadsdapter) {

											((MessageThreadsdapter) adapter)
													.getMessages().remove(currentMessage);

											((MessageThreadsdapter) adapter)
													.refresh();

										} else if (adapter instanceof MessageAdapter) {
											MessageAdapter listadapter = (MessageAdapter) adapter;

											// find position of the message
											for (CommunicationEntity cEntity : listadapter
													.getTweets()) {
												// Assumes every entry is a DirectMessage; a cast
												// failure is only printed.
												DirectMessage msg = (DirectMessage) cEntity;
												// The first entry with the same id is removed. The
												// break then stops the loop from going on over the
												// list it just modified.
												if (msg.id == currentMessage.id) {
													listadapter.getTweets().remove(
															msg);
													listadapter.refresh();
													uiInteractionListener
															.redrawTimeline();
													break;
												}
											}

										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Runs after a successful delete even if the adapter update above
								// threw. It also broadcasts DIRECT_MESSAGE_CHANGED for any
								// registered receivers.
								uiInteractionListener.showMessage(
										R.string.info_message_deleted, null);
								uiInteractionListener.updateTimeline();
								activity.sendBroadcast(new Intent(
										DirectMessageFragment.DIRECT_MESSAGE_CHANGED));
							} else {
								Toast.makeText(activity, "Network error",
										Toast.LENGTH_SHORT).show();
							}
						}

					}.execute(currentMessage);

				}
			});
			// For a message whose sender is the current account, the profile button and both
			// dividers are hidden.
			if (api.getTwitterApi().getAccount().getUsername().equals(
					currentMessage.user_screenname)) {

				buttonProfile.setVisibility(View.GONE);
				findViewById(R.id.referenceDivider).setVisibility(View.GONE);
				findViewById(R.id.directDivider).setVisibility(View.GONE);
			} else {

				buttonProfile.setVisibility(View.VISIBLE);
				findViewById(R.id.referenceDivider).setVisibility(View.VISIBLE);
				findViewById(R.id.directDivider).setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
			// Any exception in the block is only printed; listeners attached before the failing
			// line stay in place.
			e.printStackTrace();
		}
	}
}

/*
 * Shows one row per direct-message conversation, built from a flat message list. A
 * ConversationGroupTask keeps the first message of each conversation, skipping it when its filter
 * user id equals the account's user id. For each conversation it also keeps one later message sent
 * by someone other than the account user. loadMessages copies the input and starts a new task, and
 * a finished task copies its results into this adapter's messages, seenKeys and
 * latestByConversation before notifying the list and the optional ConversationListener. getCount,
 * getItem and getView read only messages, so the list stays empty until a task delivers. getView
 * rebuilds the same conversation key to label each row with the other party when such a message
 * was found.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvibex.helper.AppPreferences;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.ui.AvatarLoader;
import com.galvibex.ui.drawable.RoundedBackgroundDrawable;
import com.solronex.async.AsyncTask;
import com.solronex.helper.util.TimeFormat;
import com.solronex.ui.widgets.TextViewCrashSafe;
import com.lantator.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ConversationAdapter extends TweetAdapter {

		/**
		 * Fills its own three collections, so the adapter's collections stay untouched until the
		 * second a copies them over.
		 */
		private static class ConversationGroupTask extends AsyncTask<List<DirectMessage>, Void, List<DirectMessage>>
		{
			private final ConversationAdapter adapter;
      private final ConversationListener listener;
			ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();
			/**
			 * Used as a set of conversation keys; each key maps to itself.
			 */
			HashMap<String, String> seenKeys = new HashMap<String, String>();
			/**
			 * Per conversation key, the first later message whose sender is not the account user.
			 */
			HashMap<String, DirectMessage> latestByConversation = new HashMap<String, DirectMessage>();

			public ConversationGroupTask(ConversationAdapter adapter, ConversationListener listener)
			{
				this.adapter = adapter;
        this.listener = listener;
			}

			/**
			 * Walks the first list once, in order, so "first" for a conversation means earliest in
			 * list order, not by date.
			 */
			@Override
			protected List<DirectMessage> a(List<DirectMessage>... messageLists)
			{
        // With no adapter nothing is grouped, and the second a also does nothing in that case.
        if (adapter == null) {
          return Collections.emptyList();
        }

        // Only the first list passed in is read; any further arguments are ignored.
        for (DirectMessage msg : messageLists[0])
				{
					// The larger id is written first, so both directions of a conversation share
					// one key. For example, ids 7 and 42 give "42_7" whoever sent the message.
					String conversationKey = "";
					if (msg.sender_id > msg.recipient_id)
					{
						conversationKey = "" + msg.sender_id + "_" + msg.recipient_id;
					}
					else
					{
						conversationKey = "" + msg.recipient_id + "_" + msg.sender_id;
					}
					if (!seenKeys.containsKey(conversationKey))
					{
						// this is the first message in a new conversation this account has
						seenKeys.put(conversationKey, conversationKey);

						if (msg.getFilterUserId() != msg.account_user_id)
						{
							// only add messages if not from self
							messages.add(msg);
						}
					}
					else
					{
						// we already saw a message in this conversation
						// remember the first one sent by the other user
						if (msg.account_user_id != msg.sender_id && !latestByConversation.containsKey(conversationKey))
						{
							latestByConversation.put(conversationKey, msg);
						}
					}
				}
        // Returns the input unchanged; the grouped rows reach the adapter through this task's
        // fields, not through this return value.
        return messageLists[0];
			}

			/**
			 * Replaces all three adapter collections with this task's results; its parameter is
			 * only handed to super.
			 */
			@Override
			protected void a(List<DirectMessage> messages)
			{
				super.a(messages);
        if (adapter != null) {
          // replace the adapter's data with the grouped results
          adapter.seenKeys.clear();
          adapter.messages.clear();
          adapter.latestByConversation.clear();

          adapter.seenKeys.putAll(seenKeys);
          adapter.messages.addAll(this.messages);
          adapter.latestByConversation.putAll(latestByConversation);

          // The list is notified only after all three collections are refilled, so it redraws with
          // the complete new data.
          adapter.notifyDataSetChanged();

          // Runs after the adapter is refreshed, so the listener can read getMessages() for the
          // new rows.
          if (listener != null) {
            listener.onConversationsLoaded(adapter);
          }
        }
			}
		}

    /**
     * Grouped conversation rows; this list, not the one given to the constructor, backs getCount,
     * getItem and getView.
     */
    ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();
    /**
     * Returns the live list, which each finished task clears and refills in place.
     */
    public ArrayList<DirectMessage> getMessages() {
      return messages;
    }

    /**
     * Conversation keys seen by the last finished task; replaced together with the other two
     * collections.
     */
    HashMap<String, String> seenKeys = new HashMap<String, String>();
    /**
     * Per conversation key, a message from the other party, used by getView for the row's name.
     */
    private HashMap<String, DirectMessage> latestByConversation = new HashMap<String, DirectMessage>();
		/**
		 * Handler() binds to the looper of the thread that constructs the adapter; refresh posts
		 * through it.
		 */
		private Handler	handler = new Handler();
	/**
	 * Most recent task, kept so loadMessages can call b(true) on it when a new load starts.
	 */
	private ConversationGroupTask	filterTask;

	public ConversationAdapter(final Activity context, List msgs, boolean hasImages)
	{
		super(context, msgs, hasImages);
    // Grouping starts at once with no listener; until that task delivers, messages is empty and
    // getCount returns 0.
    loadMessages(msgs, null);
	}

  public void refresh()
  {
    // Posting moves notifyDataSetChanged onto the handler's thread, so refresh can be called from
    // another thread.
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        notifyDataSetChanged();
      }
    });
  }

	public int getCount()
	{
		return messages.size();
	}

	public boolean areAllItemsEnabled()
	{
		return true;
	}

	public boolean isEnabled(int position)
	{
		return true;
	}

	public Object getItem(int position)
	{
		return messages.get(position);
	}

	public long getItemId(int position)
	{
		// An out-of-range position returns the position itself as the id instead of throwing.
		try
		{
			return messages.get(position).getId();
		}
		catch (IndexOutOfBoundsException e)
		{
			return position;
		}
	}

  /**
   * Copies entities before handing them to the task, so later changes to the caller's list do not
   * reach the grouping; listener may be null.
   */
  public void loadMessages(List<DirectMessage> entities, ConversationListener listener) {
    // A previous task still reporting RUNNING gets b(true) before the field is pointed at the new
    // task.
    if (filterTask != null && filterTask.f() == AsyncTask.Status.RUNNING)
    {
      filterTask.b(true);
    }

    this.filterTask = new ConversationGroupTask(this, listener);
		ArrayList<DirectMessage> msgs = new ArrayList<DirectMessage>(entities);
    filterTask.d(msgs);
  }

	@Override
	public int getViewTypeCount()
	{
		// Two row layouts: with avatar (type 0) and text only (type 1).
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Every row has the same type at any moment, chosen by showAvatars alone.
		return showAvatars ? 0 : 1;
	}

	@Override
	public View getView(int idx, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		View view = convertView;
		// A new row gets a holder that caches its views and applies size, style and overlay
		// settings once; recycled rows take the holder from their tag.
		if (view == null)
		{
			if (getItemViewType(idx) == 0)
			{
				view = inflater.inflate(R.layout.list_item_tweet, null);
			}
			else
			{
				// text only
				view = inflater.inflate(R.layout.list_item_tweet_textonly, null);
			}
			holder = new ViewHolder();
			holder.contextHolder = view.findViewById(R.id.context_holder);
			holder.text = (TextViewCrashSafe)view.findViewById(com.elnotec.R.id.text);
			if (compactList)
			{
			}

			holder.username = (TextView)view.findViewById(R.id.username);
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.username.getLayoutParams();
			// Keeps the username left of the date so a long name does not run under it.
			params.addRule(RelativeLayout.LEFT_OF, R.id.date);

			holder.username.setLayoutParams(params);

			holder.date = (TextView)view.findViewById(R.id.date);

			holder.date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			holder.date.setTypeface(null, textStyle);

			// Usernames are 2 dip larger than text and date, e.g. 16 dip when textSize is 14.
			holder.username.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize + 2);
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			holder.date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

			holder.icon = (ImageView)view.findViewById(com.elnotec.R.id.icon);

			holder.tweetImage = (ImageView)view.findViewById(R.id.tweet_image);
			holder.tweetImageHolder = view.findViewById(R.id.tweet_image_holder);
			holder.roundedOverlayImage = view.findViewById(R.id.rounded_corner_overlay_image);
			holder.roundedOverlay = view.findViewById(R.id.rounded_corner_overlay);

			holder.mediaCount = (TextView)view.findViewById(R.id.media_count);

			holder.quoteHolder = view.findViewById(R.id.quote_holder);
			holder.quoteScreenName = (TextView)view.findViewById(R.id.quote_screen_name);
			holder.quoteText = (TextView)view.findViewById(R.id.quote_text);
			holder.quoteUsername = (TextView)view.findViewById(R.id.quote_username);

			if (holder.quoteHolder != null)
			{
				holder.quoteHolder.setVisibility(View.GONE);
			}

			if (holder.roundedOverlay != null)
			{
				holder.roundedOverlay.setBackgroundDrawable(new RoundedBackgroundDrawable(bodyBackgroundColor, cornerRadius));
			}

			if (holder.roundedOverlayImage != null)
			{
				holder.roundedOverlayImage.setBackgroundDrawable(new RoundedBackgroundDrawable(bodyBackgroundColor, cornerRadius));
			}

			// Text-only rows hide the icon, since no avatar is loaded for them.
			if (!showAvatars)
			{
				holder.icon.setVisibility(View.GONE);
			}

			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)view.getTag();
		}

		DirectMessage msg = messages.get(idx);

		holder.date.setText(TimeFormat.relativeTime(msg.getCreatedAt()));
		String convKey;
		// Same key rule as the grouping task, so this lookup matches its entries.
		if (msg.sender_id > msg.recipient_id)
		{
				convKey = ""+msg.sender_id + "_" + msg.recipient_id;
		}
		else
		{
			convKey = ""+msg.recipient_id + "_" + msg.sender_id;
		}
		// check if we have a message from the other user in this conversation
		if (latestByConversation.containsKey(convKey))
		{
			DirectMessage latestMsg = latestByConversation.get(convKey);
			// showRealNames picks which name leads the label; the other is passed as the second
			// part.
			if (showRealNames)
			{
				holder.username.setText(buildSizedLabel(latestMsg.user_name, "@" + latestMsg.user_screenname, textStyle, usernameSpan, plainStyleSpan,
						labelSize));
			}
			else
			{
				holder.username.setText(buildSizedLabel("@" + latestMsg.user_screenname, latestMsg.user_name, textStyle, usernameSpan, plainStyleSpan,
						labelSize));
			}

		}
		else
		{
			// With no message from the other party, the row's own display names are used.
			if (showRealNames)
			{
				holder.username.setText(buildSizedLabel(msg.getDisplayUsername(), "@" + msg.getDisplayUserScreenName(), textStyle, usernameSpan, plainStyleSpan, labelSize));
			}
			else
			{
				holder.username.setText(buildSizedLabel("@" + msg.getDisplayUserScreenName(), msg.getDisplayUsername(), textStyle, usernameSpan, plainStyleSpan, labelSize));
			}
		}

		// Texts over 140 characters keep the first 135 and get " ..." appended, so a 200-character
		// text shows 139 characters.
		if (msg.getDisplayText().length() > 140)
		{
			SpannableStringBuilder aux = new SpannableStringBuilder(msg.getDisplayText().subSequence(0, 135));
			aux.append(" ...");
			// toString hands the view a plain String.
			holder.text.setText(aux.toString());
		}
		else
		{
			holder.text.setText(msg.getDisplayText());
		}

		if (showAvatars)
		{
			// A set image loader takes precedence over AvatarLoader.
			if (imageLoader != null)
			{
				imageLoader.loadImage(msg.getDisplayAvatar(), rowHeight, holder.icon);
			}
			else
			{
				try
				{
					// A false result clears the icon so a recycled row shows no leftover avatar;
					// exceptions are only printed.
					boolean ok = AvatarLoader.loadAvatar(this, holder.icon, AppPreferences.getExternalDataDir() + msg.getAvatarHash(),
							msg.getDisplayAvatar(), rowHeight, showRetweetCounts, true, true);
					if (!ok)
						holder.icon.setImageDrawable(null);
				}
				catch (Exception ignored)
				{
				  ignored.printStackTrace();
				}
			}
		}

		bindMedia(msg, holder, true);

		// The style is recomputed from settings after each bind and applied to this row's text.
		// Italic plus bold gives Typeface.ITALIC + Typeface.BOLD = 3, bold italic. Later labels
		// and newly created rows' dates use the new value.
		textStyle = (settings.isItalicText() ? Typeface.ITALIC : 0) + (settings.isBoldText() ? Typeface.BOLD : 0);
		holder.text.setTypeface(null, textStyle);

		return view;
	}

  /**
   * Called by the grouping task once the adapter holds the new conversation rows.
   */
  public interface ConversationListener {
    void onConversationsLoaded(ConversationAdapter adapter);
  }
}

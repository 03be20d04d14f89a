/*
 * Shows a direct-message thread as chat bubbles, with messages sent by the current account on a
 * right-hand layout and all others on the left. Rows come straight from the inherited entities
 * list, each cast to DirectMessage. currentUserId decides each row's type, bubble color and bubble
 * side; it is read from the account store in the constructor or set through setCurrentUserId.
 * getView inflates a layout per type and builds the holder once, then on every bind sets label,
 * text, date, bubble, avatar and media.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvibex.UberSocialProfile;
import com.galvibex.helper.AppPreferences;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.ui.AvatarLoader;
import com.galvibex.ui.drawable.BubbleDrawable;
import com.galvibex.ui.drawable.RoundedBackgroundDrawable;
import com.solronex.helper.util.TimeFormat;
import com.lantator.R;

import java.util.List;

public class DirectMessageAdapter extends TweetAdapter
{

	private final String tag = "MessageAdapter";
  /**
   * Bound to the constructing thread's looper; refresh posts notifyDataSetChanged through it.
   */
  private Handler	handler = new Handler();

  /**
   * Compared with each message's sender_id to tell outgoing messages from incoming ones.
   */
  private long currentUserId = 0l;
	public DirectMessageAdapter(final Activity context, List msgs, boolean hasImages)
	{
		super(context, msgs, hasImages);
		// Bubble drawing is switched on for every instance; getView checks this flag on each bind.
		bubbleStyle = true;
		currentUserId = accountStore.getCurrentAccount().getUser_id();
	}

  public void refresh()
  {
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
		return entities.size();
	}

	public Object getItem(int position)
	{
		return entities.get(position);
	}

	public long getItemId(int position)
	{
		// Out-of-range positions return -1 instead of throwing.
		if (position >= 0 && position < getCount())
		{
			return ((DirectMessage)entities.get(position)).getId();
		}
		return -1;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Type 1 marks a message whose sender is currentUserId; every other message is type 0.
		boolean out = ((DirectMessage)entities.get(position)).sender_id == currentUserId;

		return out ? 1 : 0;
	}

	@Override
	public View getView(int idx, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		View view = convertView;
		if (view == null)
		{
			switch (getItemViewType(idx))
			{
				case 0:
          // 0 = in = messages from other people, the sender id is not the user's id

					view = LayoutInflater.from(activity).inflate(R.layout.list_item_tweet, null);
					break;
				case 1:
          // 1 = out = message sent by user. sender ID == user ID
					view = LayoutInflater.from(activity).inflate(R.layout.list_item_tweet_right, null);
					break;
			}

			holder = createViewHolder(view);

			if (holder.roundedOverlay != null)
			{
				holder.roundedOverlay.setBackgroundDrawable(new RoundedBackgroundDrawable(bodyBackgroundColor, cornerRadius));
			}

			if (compactList)
			{
			}
			view.setTag(holder);
			holder.icon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					parent.getContext().startActivity(new Intent(parent.getContext(), UberSocialProfile.class).setData(Uri.parse("http://twitter.com/" + v.getTag().toString())));
				}
			});
		}
		else
		{
			holder = (ViewHolder)view.getTag();
		}
		// Quotes are hidden on every bind, whether the row is new or recycled.
		if (holder.quoteHolder != null)
		{
			holder.quoteHolder.setVisibility(View.GONE);
		}

		DirectMessage msg = (DirectMessage)entities.get(idx);

		if (holder.icon != null)
		{
			holder.icon.setTag(msg.user_screenname);
		}

		if (bubbleStyle)
		{
			// Outgoing messages get userBubbleColor and others dmBubbleColor; the outgoing flag is
			// also passed as the last argument to BubbleDrawable.
			int color = msg.sender_id == currentUserId ? userBubbleColor : dmBubbleColor;
			BubbleDrawable bd = new BubbleDrawable(bubbleRadius, bubbleStrokeWidth, Color.WHITE, color, color, bubbleShadeColor,
					msg.sender_id == currentUserId);
			// The bubble, padded by bubblePadding, becomes the background of the tweet_content
			// view.
			view.findViewById(R.id.tweet_content).setBackgroundDrawable(bd.withPadding(bubblePadding));
		}

		if (holder.roundedOverlayImage != null)
		{
			// The image overlay takes the same color as the bubble.
			int color = msg.sender_id == currentUserId ? userBubbleColor : dmBubbleColor;
			holder.roundedOverlayImage.setBackgroundDrawable(new RoundedBackgroundDrawable(color, cornerRadius));
		}

		// The real name leads only when showRealNames is on and user_name is non-null; otherwise
		// the screen name leads.
		if (showRealNames && msg.user_name != null)
		{
			holder.username.setText(buildSizedLabel(msg.user_name, "@" + msg.user_screenname, textStyle, usernameSpan, plainStyleSpan, labelSize));
		}
		else
		{
			holder.username.setText(buildSizedLabel("@" + msg.user_screenname, msg.user_name, textStyle, usernameSpan, plainStyleSpan, labelSize));
		}

    holder.text.setText(msg.getDisplayText());
		// The message id is stored on the text view as a Long tag.
		holder.text.setTag(new Long(msg.getId()));

		holder.date.setText(TimeFormat.relativeTime(msg.getCreatedAt()));
		if (showAvatars)
		{
			if (imageLoader != null)
			{
				imageLoader.loadImage(msg.getUserAvatarForResolution(), rowHeight, holder.icon);
			}
			else
			{
				try
				{
					// Used only when no image loader is set. On failure the icon is cleared so a
					// recycled row does not keep another user's avatar. Exceptions are swallowed
					// and also clear the icon.
					boolean ok = AvatarLoader.loadAvatar(this, holder.icon, AppPreferences.getExternalDataDir() + msg.getAvatarHash(),
							msg.getUserAvatarForResolution(), rowHeight, showRetweetCounts, true, true);
					if (!ok)
						holder.icon.setImageDrawable(null);
				}
				catch (Exception ignored)
				{
					holder.icon.setImageDrawable(null);
				}
			}
		}
		else
		{
			// With avatars off the whole icon holder is hidden, not just the icon.
			view.findViewById(R.id.icon_holder).setVisibility(View.GONE);
		}

    bindMedia(msg, holder, true);

		return view;
	}

  /**
   * Changes which messages count as outgoing for later getItemViewType and getView calls; nothing
   * is redrawn here.
   */
  public void setCurrentUserId(long currentUserId)
  {
    this.currentUserId = currentUserId;
  }
}

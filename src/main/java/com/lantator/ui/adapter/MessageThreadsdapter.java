/*
 * Lists one row per direct-message conversation, built from every stored message. updateList runs
 * a background task that reads all messages from the database and groups them by an
 * order-independent pair of user ids. For each pair it keeps the first message as the thread row
 * and the first message not sent by the account as the responder. The task then swaps these
 * results into the adapter's fields on the UI thread and notifies the list. getView shows the
 * responder's name when there is one, or else the thread message's display name, along with the
 * text, date and avatar. The constructor starts this load at once, so the list stays empty until
 * the task finishes.
 */
package com.lantator.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.helper.util.TimeFormatUtils;
import com.lantator.model.twitter.DirectMessage;
import com.lantator.ui.ImageCache;
import com.lantator.ui.drawable.RoundedCornerInvertedDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MessageThreadsdapter extends TweetAdapter{
	/**
	 * Thread rows in the order DBgetAllDirectMessages returned them; each finished load replaces
	 * the whole list.
	 */
	ArrayList<DirectMessage> threadlist = new ArrayList<DirectMessage>();
	/**
	 * Conversation keys seen in the last load, each mapped to itself.
	 */
	HashMap<String,String> has_ids = new HashMap<String,String>();
    /**
     * Maps each conversation key to its first message whose account is not the sender; getView
     * uses it for the row's name.
     */
    private HashMap<String, DirectMessage> mResponses = new HashMap<String, DirectMessage>();

	public MessageThreadsdapter(Activity ctx, List threadlist,boolean useThemeBackground) {
		super(ctx, threadlist, useThemeBackground);
        updateList(null);
	}
	
	public ArrayList<DirectMessage> getMessages(){
		return this.threadlist;
	}


    private Handler localHandler = new Handler();

    public void refresh(){
        localHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

	@Override
	public int getCount() {
		return this.threadlist.size();
	}
	
	@Override
	public boolean areAllItemsEnabled(){
		return true;
	}
	
	@Override
	public boolean isEnabled(int pos){
		return true;
	}

	@Override
	public Object getItem(int position) {		
		return this.threadlist.get(position);
	}

	/**
	 * An out-of-range position falls back to the position itself as the id.
	 */
	@Override
	public long getItemId(int position) {
        long id;
        try {
            id = threadlist.get(position).getId();
        } catch (IndexOutOfBoundsException ex){
            id = position;
        }
        return id;
	}

    public static class ViewHolder {
        public TextView text;
        public TextView username;
        public TextView date;
        public ImageView icon;
        public ImageView image1;
        public ImageView dot;
        public View avatar_holder_overlay;
        public View image_preview_holder_overlay;
        public View image_preview_holder;
        public View context_holder;
    }

    /**
     * Cancels any running load before starting a new one. A cancelled AsyncTask gets onCancelled
     * instead of onPostExecute, so a superseded load does not overwrite newer results. listener
     * may be null.
     */
    public void updateList(UpdateListListener listener){
        if (updateListAsyncTask != null)
            updateListAsyncTask.cancel(true);
        updateListAsyncTask = new UpdateListAsyncTask(this, listener);
        updateListAsyncTask.execute();
    }

    private UpdateListAsyncTask updateListAsyncTask;

    /**
     * Builds its results in its own collections off the UI thread and copies them into the adapter
     * only in onPostExecute, so the adapter's lists do not change while the list view reads them.
     */
    private static class UpdateListAsyncTask extends AsyncTask<Void, Void, List<DirectMessage>> {
        private final MessageThreadsdapter mAdapter;
        private final UpdateListListener mListener;
        private final HashMap<String,String> mHasIds = new HashMap<String,String>();
        private final ArrayList<DirectMessage> mThreadlist = new ArrayList<DirectMessage>();
        private final HashMap<String, DirectMessage> mResponseMap = new HashMap<String, DirectMessage>();

        public UpdateListAsyncTask(MessageThreadsdapter adapter, UpdateListListener listener){
            mAdapter = adapter;
            mListener = listener;
        }

        @Override
        protected List<DirectMessage> doInBackground(Void... voids) {
            List<DirectMessage> allMessages;
            if (mAdapter == null)
                allMessages = Collections.emptyList();
            else {
                allMessages = TwitterApiPlus.getInstance().DBgetAllDirectMessages();
                mHasIds.clear();
                mThreadlist.clear();
                mResponseMap.clear();
                for (DirectMessage msg : allMessages) {
                    String hashkey;
                    // The larger id is written first, so both directions of a conversation share
                    // one key. For example, ids 42 and 7 give "42_7" either way.
                    if (msg.sender_id > msg.recipient_id)
                        hashkey = "" + msg.sender_id + "_" + msg.recipient_id;
                    else
                        hashkey = "" + msg.recipient_id + "_" + msg.sender_id;

                    // Only the first message of a pair can become the thread row, and only when
                    // getFilterUserId differs from account_user_id. The key is recorded even when
                    // that message is skipped, so later messages of the pair never add a row.
                    // Later messages only fill the responder map, keeping the first one whose
                    // account is not its sender.
                    if (!mHasIds.containsKey(hashkey)) {
                        mHasIds.put(hashkey, hashkey);
                        if (msg.getFilterUserId() != msg.account_user_id)
                            mThreadlist.add(msg);
                    } else if ((msg.account_user_id != msg.sender_id) && !mResponseMap.containsKey(hashkey))
                        mResponseMap.put(hashkey, msg);
                }
            }
            return allMessages;
        }

        @Override
        protected void onPostExecute(List<DirectMessage> directMessages) {
            // Runs on the UI thread. Each adapter collection is cleared and refilled before a
            // single notifyDataSetChanged, and the listener is told only after that.
            super.onPostExecute(directMessages);
            if (mAdapter != null) {
                mAdapter.has_ids.clear();
                mAdapter.has_ids.putAll(mHasIds);
                mAdapter.threadlist.clear();
                mAdapter.threadlist.addAll(mThreadlist);
                mAdapter.mResponses.clear();
                mAdapter.mResponses.putAll(mResponseMap);
                mAdapter.notifyDataSetChanged();
                if (mListener != null)
                    mListener.onComplete(mAdapter);
            }
        }
    }

    public interface UpdateListListener {
        public void onComplete(MessageThreadsdapter adapter);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Every row has the same type, set by enableAvatars: 0 uses the avatar layout and 1 the
     * text-only layout.
     */
    @Override
    public int getItemViewType(int position) {
        return enableAvatars ? 0:1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            if (getItemViewType(position) == 0)
                convertView = mInflater.inflate(R.layout.list_item_tweet, null);
            else
                convertView = mInflater.inflate(R.layout.list_item_tweet_textonly, null);

            holder = new ViewHolder();
            holder.context_holder = convertView.findViewById(R.id.context_holder);
            holder.text = (TextView)convertView.findViewById(R.id.text);
            convertView.findViewById(R.id.rounded_corner_overlay)
                    .setBackgroundDrawable(
                            new RoundedCornerInvertedDrawable(theme.bodyBackgroundColor, corner_radius)
                    );
            if (useThemeBackground) {
                holder.text.setLinkTextColor(theme.getLinkColor());
                holder.text.setTextColor(tweetplaintextColor);
            }
            holder.username = (TextView)convertView.findViewById(R.id.username);
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            holder.date = (TextView)convertView.findViewById(R.id.date);
            holder.date.setTextColor(theme.getSmallTextColor());
            holder.date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.smallfontSize);
            holder.date.setTypeface(null, textStyle);
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            holder.image1 = (ImageView)convertView.findViewById(R.id.tweet_image);

            if (!enableAvatars)
                holder.icon.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        final DirectMessage message = threadlist.get(position);

        holder.date.setText(TimeFormatUtils.getCreatedAsDistance(message.getCreatedAt()));

        // Uses the same larger-id-first rule as doInBackground, so the key matches those in
        // mResponses.
        String currentItemHashKey;
        if (message.sender_id > message.recipient_id)
            currentItemHashKey = "" + message.sender_id + "_" + message.recipient_id;
        else
            currentItemHashKey = "" + message.recipient_id + "_" + message.sender_id;

        if (mResponses.containsKey(currentItemHashKey)) {
            DirectMessage responderMsg = mResponses.get(currentItemHashKey);
            holder.username.setText(getSpannable(responderMsg.user_name, "@"+responderMsg.user_screenname));
        } else {
            holder.username.setText(getSpannable(message.getDisplayUsername(), "@"+message.getDisplayUserScreenName()));
        }

        holder.text.setText(message.getText());

        if (enableAvatars) {
            if (mImageFetcher != null) {
                mImageFetcher.loadImage(message.getDisplayAvatar(), avatar_image_size, holder.icon);
            } else {
                try {
                    if (!ImageCache.getImage(this, holder.icon, UberSocialPreferences.getImageCachePath()+message.getAvatarHash(), message.getDisplayAvatar(), avatar_image_size, use_high_res_avatars, true, true)) {
                        holder.icon.setImageDrawable(null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // textStyle is rebuilt on every bind from the preferences. ITALIC and BOLD are separate
        // bits, so choosing both gives BOLD_ITALIC.
        textStyle = 0;
        if (prefs.isItalicStyleSelectedForTweets())
            textStyle += Typeface.ITALIC;
        if (prefs.isBoldStyleSelectedForTweets())
            textStyle += Typeface.BOLD;
        holder.text.setTypeface(null,textStyle);

        return convertView;
    }

}

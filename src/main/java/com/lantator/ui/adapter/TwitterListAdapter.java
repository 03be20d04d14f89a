/*
 * Feeds a ListView with Twitter lists and section labels, drawing labels as bold dividers and
 * other rows with a button that toggles the list's URI in a shared checked set. Rows come from an
 * array passed in, or, for a username, from a background fetch through the application's cached
 * API. When that fetch succeeds, the adapter refills its array, redraws and tells an optional
 * listener. Every constructor calls init first, because init takes the theme and API from the
 * application. Each toggle also sends an add or remove broadcast that carries the list URI.
 */
package com.lantator.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.model.twitter.TwitterList;
import com.lantator.model.twitter.TwitterListArray;
import com.lantator.ui.themes.ApkTheme;
import com.lantator.ui.themes.UberSocialTheme;

import java.util.List;

public class TwitterListAdapter extends BaseAdapter {

    protected static final String TAG = TwitterListAdapter.class.getName();

    /**
     * Can be swapped wholesale by setTwitterListArray; the background fetch refills whatever array
     * this field holds when the fetch finishes, not the one present when it started.
     */
    private TwitterListArray listArray;
    private Activity activity;
    /**
     * URIs of checked lists, kept as the caller's own list reference, so clicks here change the
     * caller's list in place.
     */
    private List<String> checkedItems;
    private UberSocialTheme theme;
    private TwitterApiPlus twApi;
    private OnListLoadedListener listLoadedListener;
    private LayoutInflater inflater;
    /**
     * Chooses theme link and text colours over the app's fixed text colour; it is applied only
     * when a row view is first inflated.
     */
    private boolean useThemeBackground;

    public interface OnListLoadedListener {
        public void listLoadFinished(TwitterListArray listArray);
    }

    public TwitterListAdapter(Activity activity, boolean useThemeBackground) {
        init(activity);
        this.listArray = new TwitterListArray();
        this.useThemeBackground = useThemeBackground;
    }

    public TwitterListAdapter(Activity activity, TwitterListArray listArray,
            boolean useThemeBackground) {
        init(activity);
        this.listArray = listArray;
        this.useThemeBackground = useThemeBackground;
    }

    public TwitterListAdapter(Activity activity, final String username,
            boolean useThemeBackground) {
        init(activity);
        this.listArray = new TwitterListArray();
        this.useThemeBackground = useThemeBackground;

        // The network call runs in doInBackground, off the UI thread; onPostExecute runs on the UI
        // thread, where changing the array and notifying the view is allowed.
        new AsyncTask<Void, Void, List<TwitterList>>() {
            @Override
            protected List<TwitterList> doInBackground(Void... arg0) {
                try {
                    return twApi.getTwitterApi().getUserLists(username);
                } catch (Exception e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<TwitterList> result) {
                if (result != null) {
                    // Clears the current array before refilling it, so rows set earlier through
                    // setTwitterListArray are replaced by the fetched lists.
                    listArray.clear();
                    for (TwitterList l : result) {
                        listArray.add(l);
                    }
                    notifyDataSetChanged();

                    // Only a listener registered before the fetch completes is told; one set
                    // afterwards never receives this result.
                    if (listLoadedListener != null) {
                        listLoadedListener.listLoadFinished(listArray);
                    }
                }
            }
        }.execute();
    }

    /**
     * Needs the activity's Application to be UberSocialApplication, since the cast would otherwise
     * throw.
     */
    private void init(Activity activity) {
        this.activity = activity;

        UberSocialApplication app = (UberSocialApplication) activity
                .getApplication();
        this.theme = app.getUberSocialTheme();
        this.twApi = app.getCachedApi();
    }

    public void setOnListLoadListener(OnListLoadedListener listLoadedListener) {
        this.listLoadedListener = listLoadedListener;
    }

    public void setTwitterListArray(TwitterListArray newArray) {
        listArray = newArray;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listArray.size();
    }

    @Override
    public TwitterList getItem(int i) {
        return listArray.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids are not stable when the array changes.
        return i;
    }

    /**
     * Two row kinds keep recycled views matched: label views have no add/remove button, and
     * getView reads that button only for non-label rows.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a label divider and type 0 is a normal list row; this must agree with the
        // isLabel branch in getView.
        return listArray.get(position).isLabel ? 1 : 0;
    }

    /**
     * The URI was already removed in onClick, so this remove is a no-op there; the notify then
     * redraws every row's button.
     */
    private void updateAllButtonStatesAfterRemoval(TwitterList list) {
        checkedItems.remove(list.getUri());
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Created lazily from the parent's context on the first bind.
        if (inflater == null) {
            inflater = LayoutInflater.from(viewGroup.getContext());
        }
        ViewHolder holder;

        final TwitterList list = listArray.get(i);
        if (convertView == null) {
            holder = new ViewHolder();

            // For label rows addRemoveButton stays null in the holder.
            if (list.isLabel) {
                convertView = inflater.inflate(
                        R.layout.list_item_twitter_list_divider, null);
            } else {
                convertView = inflater.inflate(R.layout.list_item_twitterlist,
                        null);
                holder.addRemoveButton = (Button) convertView
                        .findViewById(R.id.add_remove_button);
            }
            holder.text1 = (TextView) convertView.findViewById(R.id.text1);

            // These colours are set once per inflated view; label rows override the text colour on
            // every bind below.
            if (useThemeBackground) {
                holder.text1.setLinkTextColor(theme.getLinkColor());
                holder.text1.setTextColor(theme.getGlobalTextColor());
            } else {
                holder.text1.setTextColor(activity.getResources().getColor(R.color.text_color));
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text1.setText(list.getListname());
        // The divider and the bold main-colour text are reapplied on each bind, because the view
        // may have been recycled.
        if (list.isLabel) {
            convertView.findViewById(R.id.divider1).setBackgroundColor(
                    theme.getMainColor());

            holder.text1.setTypeface(null, Typeface.BOLD);
            holder.text1.setTextColor(theme.getMainColor());

        } else {
            // The listener is replaced on every bind so it captures this row's list. The click
            // reads the checked state at click time, not at bind time.
            holder.addRemoveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isListChecked = isChecked(list.getUri());
                    // A checked list is removed and announced with the removelist action; an
                    // unchecked one is added and announced with addlist. Either way, the clicked
                    // button then shows the flipped state.
                    if (isListChecked) {
                        checkedItems.remove(list.getUri());

                        Intent intent = new Intent();
                        intent.setAction("ubersocial.broadcast.uberbar.removelist");
                        intent.putExtra("EXTRA_LIST_URI", list.getUri());

                        // The redraw happens before the broadcast goes out.
                        updateAllButtonStatesAfterRemoval(list);
                        activity.sendBroadcast(intent);
                    } else {
                        checkedItems.add(list.getUri());

                        Intent intent = new Intent();
                        intent.setAction("ubersocial.broadcast.uberbar.addlist");
                        intent.putExtra("EXTRA_LIST_URI", list.getUri());
                        activity.sendBroadcast(intent);
                    }
                    restoreButtonState((Button) v, !isListChecked);
                }
            });
            restoreButtonState(holder.addRemoveButton, isChecked(list.getUri()));

            // With an ApkTheme, the row keeps its layout background.
            if (!(theme instanceof ApkTheme)) {
                convertView.setBackgroundColor(theme.getBackgroundColor());
            }
            // The typeface and visibility are reset explicitly on each bind, so the row never
            // keeps a previous binding's style.
            holder.text1.setTypeface(null, Typeface.NORMAL);

            holder.addRemoveButton.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * A checked list shows the red "remove from uberbar" button; an unchecked one shows the green
     * "add" button.
     */
    private void restoreButtonState(Button button, boolean stateChecked) {
        button.setBackgroundResource(stateChecked ? R.drawable.button_red
                : R.drawable.button_green);
        button.setText(stateChecked ? R.string.channel_remove_from_uberbar
                : R.string.channel_add_to_uberbar);
    }

    private static class ViewHolder {
        public TextView text1;
        public Button addRemoveButton;
    }

    /**
     * checkedItems is only assigned by setCheckedItems, so it must be set before any normal row is
     * bound or clicked.
     */
    private boolean isChecked(String id) {
        return checkedItems.contains(id);
    }

    public void setCheckedItems(List<String> list) {
        checkedItems = list;
    }
}

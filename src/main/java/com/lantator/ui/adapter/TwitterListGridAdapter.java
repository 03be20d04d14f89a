/*
 * Renders Twitter lists as tiles with an icon and a bold name, for a GridView or for other parents
 * such as a horizontal gallery. The constructor picks the tile size from the screen density.
 * Outside a GridView, tiles get fixed Gallery layout params. There, the tile equal to the list
 * passed to setCurrentList is white and the rest are gray. Icons load through ImageCache, which is
 * handed this adapter's Handler.
 */
package com.lantator.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.helper.UIHelper;
import com.lantator.model.twitter.TwitterList;
import com.lantator.model.twitter.TwitterListArray;
import com.lantator.ui.ImageCache;

public class TwitterListGridAdapter extends BaseAdapter {
    protected LayoutInflater mInflater;
    private TwitterListArray twitterLists;
    /**
     * Both defaults are always replaced in the constructor.
     */
    int columnHeight = 128;
    int columnWidth = 150;
    Handler mHandler;
    Context ctx;
    /**
     * The current list for highlighting; while it is null, every tile is white.
     */
    TwitterList twitterList = null;

    public TwitterListGridAdapter(Context context, TwitterListArray twitterLists) {
        this.twitterLists = twitterLists;
        this.ctx = context;

        mHandler = new Handler();
        mInflater = LayoutInflater.from(context);

        // The small tolerance around 1.0 treats near-mdpi values as mdpi. For example, density 1.5
        // gives 160x120, 0.75 gives 70x60, and 1.0 gives 90x80.
        if (context.getResources().getDisplayMetrics().density > 1.001) {
            columnHeight = 120;
            columnWidth = 160;
        } else if (context.getResources().getDisplayMetrics().density < 0.99) {
            columnHeight = 60;
            columnWidth = 70;
        } else {
            columnHeight = 80;
            columnWidth = 90;
        }
    }

    public void setTwitterLists(TwitterListArray twitterLists) {
        this.twitterLists = twitterLists;
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return twitterLists.size();
    }

    public Object getItem(int position) {
        return twitterLists.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        TwitterList mList = twitterLists.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.gridmenu_item, null);

            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text1);
            holder.text.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            holder.text.setTextColor(Color.WHITE);
            holder.icon = (ImageView) convertView.findViewById(R.id.image1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // The text colour is set on every bind because recycled tiles may carry the gray of
        // another list; equals decides which tile is current.
        if(!(parent instanceof GridView)){
            if(twitterList == null || twitterList.equals(mList)){
                holder.text.setTextColor(Color.WHITE);
            }else{
                holder.text.setTextColor(Color.GRAY);
            }
        }else {
            holder.text.setTextColor(Color.WHITE);
        }
        holder.text.setText(mList.descriptiveName);

        // The image URI gets a density postfix, and the Handler passed along is the one created in
        // the constructor, so it is bound to the constructing thread's looper.
        ImageCache.assignRemoteImageToIcon(mList.getImageHash(), mList.getImageUri(UIHelper.screenDensityPostfix(ctx)), holder.icon, mHandler, true);

        // outside a grid the item sits in a horizontal gallery,
        // so give it a fixed size
        if (!(parent instanceof GridView))
            convertView.setLayoutParams(new Gallery.LayoutParams(columnWidth,
                    columnHeight));

        return convertView;
    }

    class ViewHolder {
        TextView text;
        ImageView icon;
    }

    /**
     * Redraws so that the white and gray highlighting moves to the new list.
     */
    public void setCurrentList(TwitterList mList) {
        this.twitterList = mList;
        notifyDataSetChanged();
        
    }
}

/*
 * Shows topics as icon tiles with their text label hidden, sized for a Gallery or a LinearLayout
 * parent, with tile sizes chosen by screen density. The two constructors use different sizes.
 * asssignIcon shows the cached icon file named by the topic's image hash and starts a download
 * when that file is missing or older than the age limit. The decoded result is posted back through
 * the adapter's Handler and dropped if the ImageView now shows another topic. Outside a GridView,
 * the topic set by setCurrentTopic keeps its icon background, while other topics lose it.
 */
package com.lantator.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.net.HttpTransport;
import com.lantator.uberchannels.models.UberTopic;

import java.io.File;
import java.util.ArrayList;

public class UberTopicAdapter extends BaseAdapter {
    protected LayoutInflater mInflater;
    /**
     * Protected so that UberTopicTextAdapter can read topics directly.
     */
    protected ArrayList<UberTopic> twitterLists;
    /**
     * Public so callers can read or override the tile size after construction.
     */
    public int columnHeight = 128;
    public int columnWidth = 150;
    Handler mHandler;
    Context ctx;
    UberTopic twitterList = null;

    /**
     * Starts with an empty list. Density above 1.001 gives 130x100, below 0.99 gives 70x60, and
     * otherwise 90x80.
     */
    public UberTopicAdapter(Context context) {
        this.twitterLists = new ArrayList<UberTopic>();
        this.ctx = context;

        mHandler = new Handler();
        mInflater = LayoutInflater.from(context);

        if (context.getResources().getDisplayMetrics().density > 1.001) {
            columnHeight = 100;
            columnWidth = 130;
        } else if (context.getResources().getDisplayMetrics().density < 0.99) {
            columnHeight = 60;
            columnWidth = 70;
        } else {
            columnHeight = 80;
            columnWidth = 90;
        }
    }

    /**
     * Uses wider tiles than the empty constructor: 160x100, 90x60 or 110x80 for the same density
     * ranges.
     */
    public UberTopicAdapter(Context context,ArrayList<UberTopic> twitterLists) {
        this.twitterLists = twitterLists;
        this.ctx = context;

        mHandler = new Handler();
        mInflater = LayoutInflater.from(context);

        if (context.getResources().getDisplayMetrics().density > 1.001) {
            columnHeight = 100;
            columnWidth = 160;
        } else if (context.getResources().getDisplayMetrics().density < 0.99) {
            columnHeight = 60;
            columnWidth = 90;
        } else {
            columnHeight = 80;
            columnWidth = 110;
        }
        
    }

    public void setTwitterLists(ArrayList<UberTopic> twitterLists) {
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
        UberTopic mList = twitterLists.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.gridmenu_item, null);

            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text1);
            holder.text.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            holder.text.setTextColor(Color.GRAY);
            // The title stays GONE, so the colour and text set during binding have no visible
            // effect unless it is shown.
            holder.text.setVisibility(View.GONE);
            holder.icon = (ImageView) convertView.findViewById(R.id.image1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Outside a grid, icons of topics other than the current one have their background
        // cleared.
        if(!(parent instanceof GridView)){
            if(twitterList == null || twitterList.equals(mList)){
                holder.text.setTextColor(Color.WHITE);
                holder.icon.setBackgroundResource(R.drawable.uberchannel_unselected);
            }else{
                holder.text.setTextColor(Color.GRAY);
                holder.icon.setBackgroundResource(0);
            }
        }else {
            holder.text.setTextColor(Color.WHITE);
            holder.icon.setBackgroundResource(R.drawable.uberchannel_unselected);
        }
        holder.text.setText(mList.title);

        // The icon is reassigned on every bind, since recycled views still hold the previous
        // topic's image.
        asssignIcon(mList, holder.icon);

        // inside a horizontal gallery the item gets a fixed size
        if ((parent instanceof Gallery)) {
            convertView.setLayoutParams(new Gallery.LayoutParams(columnWidth, columnHeight));
        }

        // When the parent is a LinearLayout, tiles wrap their content with 8-pixel horizontal and
        // 4-pixel vertical margins.
        if ((parent instanceof LinearLayout)) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(8, 4, 8, 4);
            convertView.setLayoutParams(lp);
        }

        return convertView;
    }

    /**
     * Shows the cached bitmap at once when the file exists. A fresh download is started when the
     * file is missing or stale.
     */
    public void asssignIcon(final UberTopic mList, final ImageView mIcon) {

        File f = new File(UberSocialPreferences.getImageCachePath() + mList.getImageHash());
        // The topic stored as the tag lets a later download callback detect that this ImageView
        // was rebound to another topic.
        mIcon.setTag(mList);
        Log.i("UberTopicAdapter", "Image URI: " + mList.getImageUri());
        if (f.exists()) {
            Bitmap m = BitmapFactory.decodeFile(UberSocialPreferences.getImageCachePath() + mList.getImageHash());
            mIcon.setImageBitmap(m);
        } else {
            // Clearing the image stops a recycled view from showing the previous topic's icon
            // while the download runs.
            mIcon.setImageBitmap(null);
        }

        // download again when the cached file is missing or stale
        if ((f.lastModified() < System.currentTimeMillis() - 10200000L) || !f.exists()) {
            // The limit of 10,200,000 ms is 170 minutes. For a missing file lastModified returns
            // 0, so the age test alone is already true. A stale file stays on screen until the
            // download replaces it.
            new HttpTransport.SaveResourceToLocalStorageTask(mList.getImageUri(), UberSocialPreferences.getImageCachePath() + mList.getImageHash(),
                    HttpTransport.asMap("Accept", "application/json")) {
                        @Override
                        public void onDownloadComplete(String fileName) {
                            // Decoding and setting the bitmap are posted to the looper thread that
                            // built the adapter.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    // A reference comparison: if the view has since been bound to
                                    // a different topic, the downloaded icon is not applied to it.
                                    if (mIcon.getTag() != mList) {
                                        return;
                                    }
                                    Bitmap m = BitmapFactory.decodeFile(UberSocialPreferences.getImageCachePath() + mList.getImageHash());
                                    mIcon.setImageBitmap(m);
                                }
                            });
                        }

                    }.start();
        }
    }

    /**
     * Redraws so that the highlight and icon backgrounds follow the new topic.
     */
    public void setCurrentTopic(UberTopic mList) {
        twitterList = mList;
        notifyDataSetChanged();

    }

    class ViewHolder {
        TextView text;
        ImageView icon;
    }
}

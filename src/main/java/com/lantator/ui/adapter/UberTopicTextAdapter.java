/*
 * Reuses UberTopicAdapter's topic list and current-topic tracking but draws each topic as a plain
 * text label. Padding and font size from setStyle apply only to views inflated after the call. The
 * colour from setTextColor applies on the next bind. Outside a GridView, topics other than the
 * current one are gray.
 */
package com.lantator.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.uberchannels.models.UberTopic;

import java.util.ArrayList;

public class UberTopicTextAdapter extends UberTopicAdapter {
    int fontSize = 11;
    int padding = 2;
    int textColor = Color.WHITE;

    public UberTopicTextAdapter(Context context) {
        super(context);
    }

    public UberTopicTextAdapter(Context context, ArrayList<UberTopic> twitterLists) {
        super(context, twitterLists);
    }

    public void setStyle(int size, int padding) {
        this.fontSize = size;
        this.padding = padding;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final UberTopic mList = twitterLists.get(position);

        if (convertView == null) {
            // The layout's root must be a TextView, since it is cast directly. Padding and size
            // are set only here, on inflation.
            convertView = mInflater.inflate(R.layout.uberchannels_topic_item, null);
            ((TextView) convertView).setPadding(padding, padding, padding, padding);
            ((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }

        // outside a grid, topics other than the current one are grayed out
        if (!(parent instanceof GridView)) {
            // While no current topic is set, every label uses textColor.
            if (twitterList == null || twitterList.equals(mList)) {
                ((TextView) convertView).setTextColor(textColor);
            } else {
                ((TextView) convertView).setTextColor(Color.GRAY);
            }
        } else {
            ((TextView) convertView).setTextColor(textColor);
        }

        ((TextView) convertView).setText(mList.title);
        return convertView;
    }
}

/*
 * Binds the entries of a SlideMenuSettings object to editable list rows, reading the count and
 * each entry from that object on every call so the list always shows its current contents. Each
 * row lets the user either toggle whether an entry is hidden or remove a user, list or channel
 * entry, and both controls write straight back into the same settings object.
 */
package com.lantator.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.ui.uberbar.ChannelMenuItem;
import com.lantator.ui.uberbar.ListMenuItem;
import com.lantator.ui.uberbar.SlideMenuSettings;
import com.lantator.ui.uberbar.UberBarItem;
import com.lantator.ui.uberbar.UserMenuItem;

public class CustomizationAdapter extends BaseAdapter{
	

	private Context context;
	private SlideMenuSettings settings;

	public CustomizationAdapter(Context ctx, SlideMenuSettings s){
		
		context = ctx;
		
		settings = s;
	}
	
	public int getCount(){
		return settings.getItemCount();
	}
	
	public Object getItem(int position){
		return settings.getItem(position);
	}
	
	public long getItemId(int position){
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent){
        
		if(convertView == null){
	        convertView = LayoutInflater.from(context).inflate(R.layout.item_menucustomization, null); 
        }
        else
        {
        	// a recycled row may have been collapsed or hidden while dragging
        	int itemHeightNormal = parent.getContext().getResources().getDimensionPixelSize(
					R.dimen.normal_height);
        	ViewGroup.LayoutParams params = convertView.getLayoutParams();
        	params.height = itemHeightNormal;
            convertView.setLayoutParams(params);
    		convertView.setVisibility(View.VISIBLE);
    		convertView.invalidate();
        }
		
		
		TextView tw = (TextView) convertView.findViewById(R.id.item_text);
		CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb_show);
		Button removeBtn = (Button) convertView.findViewById(R.id.delete);
		ImageView view = (ImageView) convertView.findViewById(R.id.drag_handle);
		
		final UberBarItem item = settings.getItem(position);	
		
		// Reset first because a recycled row may still show the button from a removable entry it
		// held before.
		removeBtn.setVisibility(View.GONE);
		
		// The checkbox appears only for entries that are not fixed and whose title differs from
		// the localized search title, so fixed entries and the search entry cannot be hidden here.
		if(!item.isFixed() && !item.getTitle().equals(parent.getContext().getText(R.string.title_search).toString())){
			cb.setVisibility(View.VISIBLE);
		}
		else
		{
			cb.setVisibility(View.GONE);
		}
		
		
		// The listener is replaced on every bind so a recycled checkbox writes to the entry now at
		// this position; checked means visible, so hidden is stored as the negation.
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.setHidden(!((CheckBox)v).isChecked());
				
			}
		});
		// setChecked does not fire the click listener, so restoring the state here leaves the
		// entry unchanged.
		cb.setChecked(!item.isHidden());
		
		tw.setText(item.getTitle());
		
		
		// Removable entries swap the checkbox for the delete button, overriding the visibility
		// chosen above.
		if(item instanceof UserMenuItem || item instanceof ListMenuItem || item instanceof ChannelMenuItem){
			
			
			cb.setVisibility(View.GONE);
			
			removeBtn.setVisibility(View.VISIBLE);
			removeBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					settings.removeItem(item);
					// The count comes from settings, so this refresh drops the removed row.
					notifyDataSetChanged();
					
				}
			});
		}
		
		
		return convertView;
		
	}
	
	
}

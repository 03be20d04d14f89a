/*
 * Lists the tabs of a TabManager for the user to customise: each row shows the tab caption, a
 * checkbox that sets the tab's hidden flag, and for user and list tabs a delete button that
 * removes the tab. Every click writes straight to the TabManager or its Tab objects; the adapter
 * keeps no pending changes of its own.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ThemeUtils;
import com.galvibex.ui.screens.ListTab;
import com.galvibex.ui.screens.Tab;
import com.galvibex.ui.screens.TabManager;
import com.galvibex.ui.screens.UserTab;
import com.lantator.R;

public class MenuCustomizationAdapter extends BaseAdapter {
	
	private Context context;
	private TabManager menuModel;
	
	public MenuCustomizationAdapter(Context context, TabManager menuModel) {
		this.context = context;
		this.menuModel = menuModel;
	}
	
	@Override
	public int getCount() {
		return menuModel.size();
	}

	@Override
	public Object getItem(int position) {		
		return menuModel.getTab(position);
	}

	@Override
	public long getItemId(int position) {		
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		if (view == null)
		{
			view = LayoutInflater.from(context).inflate(R.layout.item_menucustomization, null);
		}
		else {
			// A recycled row is forced back to normal_height and VISIBLE, undoing any height or
			// visibility it was left with.
			int height = parent.getContext().getResources().
					                 getDimensionPixelSize(R.dimen.normal_height);
			// reset the recycled item to the normal height and make it visible again
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			layoutParams.height = height;
			view.setLayoutParams(layoutParams);
			view.setVisibility(View.VISIBLE);
			view.invalidate();
		}
		
		TextView th	= (TextView) view.findViewById(R.id.item_text);
		// the Midnight Blue theme uses its own secondary text color
		String themeDisplayName = ThemeUtils.getThemeDisplayName(UberSocialApplication.getInstance());
		// The display name is compared as an exact string.
		if (themeDisplayName.equals("Midnight Blue")){
			// The cast requires context to be an Activity.
			ColorStateList csl= ResourcesCompat.getColorStateList(((Activity)context).getResources() , R.color.textColorSecondaryMidnight, null);
			th.setTextColor(csl);
		}
		
		CheckBox cb				= (CheckBox) view.findViewById(R.id.cb_show);
		Button delete 			= (Button) view.findViewById(R.id.delete);
		ImageView dragHandle	= (ImageView) view.findViewById(R.id.drag_handle);
		
		final Tab tab = menuModel.getTab(position);
		
		delete.setVisibility(View.GONE);
		
		// Fixed tabs and the tab whose caption equals the search title cannot be hidden, so they
		// get no checkbox; the search match is by caption text.
		if(tab.isFixed() || tab.getCaption().equals(parent.getContext().getText(R.string.title_search).toString())) {
			cb.setVisibility(View.GONE);
		}
		else {
			cb.setVisibility(View.VISIBLE);
		}
		
		// The listener reads the box after the click has toggled it: checked means the tab is
		// shown.
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CheckBox c = (CheckBox) view;
				tab.setHidden(!c.isChecked());
			}
		});
		
		// setChecked does not fire the OnClickListener, so binding the row does not change the
		// tab.
		cb.setChecked(!tab.isHidden());
		th.setText(tab.getCaption());
		
		// User and list tabs swap the checkbox for a delete button, overriding the visibility
		// chosen above.
		if(tab instanceof UserTab || tab instanceof ListTab) {
			cb.setVisibility(View.GONE);
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View clicked) {
					// The tab is removed from the manager immediately and the list redrawn.
					menuModel.removeTab(tab);
					notifyDataSetChanged();
				}
			});
		}
		
		return view;
	}

}

/*
 * A Gallery of UberBarItem entries that can select an entry by its app tag and spread the entries
 * across the parent's width.
 */
package com.lantator.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Gallery;

import com.lantator.R;
import com.lantator.ui.uberbar.UberBarItem;

public class HorizontialSave2 extends Gallery {

	
public HorizontialSave2(Context context) {
	    super(context);
	  }

	  public HorizontialSave2(Context context, AttributeSet attrs) {
	    super(context, attrs);
	  }

	  public HorizontialSave2(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    
	  }

	  
	  /**
	   * The adapter's items must be UberBarItem. setSelection runs on every match, so when tags
	   * repeat the last match wins.
	   */
	  public void setCurrentTabByTag(String tabChannels) {
		  
		  for (int i = 0; i < getAdapter().getCount(); i++) {
			if (((UberBarItem)getAdapter().getItem(i)).getAppTag().equals(tabChannels)) {
				setSelection(i);
			
			}	
		}
		  
	}
	  
	  
	  	  
	  public void alignGalleryToLeft(){
		  if (getAdapter() == null || getAdapter().getCount() == 0)
			  return;
			View parent=(View)getParent();
		
			int itemWidth=parent.getContext().getResources().getDimensionPixelSize(R.dimen.uberbar_height);
			int galleryWidth=parent.getWidth();
		  
			// The spacing is the parent's width divided evenly by the item count, with
			// uberbar_height as the minimum. For example, 480 px across 4 items gives 120, which
			// is raised to the item width if that is larger.
			int newspacing= galleryWidth/getAdapter().getCount();
			if(newspacing<itemWidth)
				newspacing=itemWidth;
         setSpacing(newspacing);
	  }
	  
	  	
}

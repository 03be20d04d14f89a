/*
 * Pages through a list of image URLs, one zoomable GestureImageView per page, each page 90% of the
 * pager width so the next page shows at the edge. instantiateItem creates a new view for a page,
 * starts an asynchronous ImageCache load that posts the bitmap back on the UI thread, and tracks
 * the view in views. destroyItem detaches the view, drops it from views and recycles its bitmap.
 * notifyDataSetChanged also resets and re-lays out every tracked view.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.galvibex.net.ImageCache;
import com.galvibex.ui.widgets.gesture.GestureImageView;

import java.util.ArrayList;
import java.util.List;

public class GesturePagerAdapter extends PagerAdapter {

	
	protected Activity activity;
	protected List<View> views	= new ArrayList<View>();
	protected ArrayList<String> urls;
	
	public GesturePagerAdapter(Activity activity, ArrayList<String> links) {
		super();
		
		this.activity=activity;
		this.urls	= links;		
	}
	
	@Override
	public int getCount() {
		return urls.size();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		
		 // Every call creates a new view; pages are never reused.
		 final String url 			= urls.get(position);
		 
		 final GestureImageView imageView	= new GestureImageView(activity);		 
		 imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		 
		 // load the image an set it onto the image view
		 ImageCache.loadImage(url, null, new ImageCache.Callback() {
			
			@Override
			public void onImageLoaded(final Bitmap bitmap, String hash, String actualUrl) {
				
				// A null bitmap leaves the page blank.
				if(bitmap != null) {
					// bubble the image back into the ui thread and finalize.
					activity.runOnUiThread(new Runnable() {					
						@Override
						public void run() {
							
							imageView.setImageBitmap(bitmap);							
						}
					});					
				}
			}
		});
		 
		views.add(imageView);
		 container.addView(imageView);
		 
		 
		// Returning the view itself as the page key is what lets isViewFromObject compare by
		// identity.
		return imageView;
	}


	@Override
	public float getPageWidth(int position) {
		return (float) 0.9;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view==obj;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {		
		// The view is detached and its bitmap reference cleared before the bitmap is recycled; a
		// recycled bitmap cannot be drawn again.
		container.removeView((GestureImageView)object);
		views.remove(object);
		
		Drawable drawable	= ((GestureImageView)object).getDrawable();
		((GestureImageView)object).setImageBitmap(null);
		if(drawable instanceof BitmapDrawable) {
			((BitmapDrawable)drawable).getBitmap().recycle();
		}
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Each tracked page has its zoom state reset and a new layout requested.
		if(views != null) {
			for(int i=0;i<views.size();i++) {
				View view	= views.get(i);
				if(view instanceof GestureImageView) {
					((GestureImageView) view).reset();
					view.requestLayout();
				}
			}
		}
	}   
}

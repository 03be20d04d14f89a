/*
 * Builds a list of eleven image filters, each with a name and a preview drawable, all derived from
 * one template bitmap. The list is created lazily on the first getCount or getItem call. Entry 0
 * shows the template itself, and entries 1 to 10 start with no image. A background task then
 * renders each preset from the template and fills that entry's image. Each finished preview
 * refreshes the list, so rows switch from a progress bar to the picture as previews arrive.
 * Without a template bitmap the list stays empty and no task runs.
 */
package com.lantator.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordedex.pixel.EffectPresets;
import com.tordedex.pixel.ImageEditor;
import com.lantator.R;

import java.util.ArrayList;

public class ImageFiltersAdapter extends BaseAdapter {
	/**
	 * Resource ids for the eleven entry names, indexed by entry position; index 0 is the
	 * unfiltered entry.
	 */
	private final int[] filtersNames = new int[]{R.string.filter_normal, R.string.filter_1, R.string.filter_2, R.string.filter_3, R.string.filter_4,
													R.string.filter_5,R.string.filter_6,R.string.filter_7,R.string.filter_8,R.string.filter_9,R.string.filter_10}; 		
	private Context mContext;
	private ArrayList<Filter> mItems;	
	/**
	 * Source image for every preview; when null, getItems builds an empty list and starts no
	 * rendering.
	 */
	private Bitmap mTemplateBitmap;

	
	/**
	 * One row: a preview drawable that is null until rendered, a display name, and the preset
	 * index passed to EffectPresets.
	 */
	class Filter
	{
		private Drawable image;
		private final String name;
		private final int index;
		
		public void setImage(Drawable image) {
			this.image = image;
		}

		public Drawable getImage() {
			return image;
		}

		public String getName() {
			return name;
		}

		public int getIndex() {
			return index;
		}

		public Filter(Drawable image, String name, int index) {
			super();
			this.image = image;
			this.name = name;
			this.index = index;
		}
		
	}

	private Bitmap getTemplateBitmap() {
		return mTemplateBitmap;
	}

	private void setTemplateBitmap(Bitmap templateBitmap) {
		this.mTemplateBitmap = templateBitmap;
	}
	
	private Context getContext() {
		return mContext;
	}

	private void setContext(Context context) {
		this.mContext = context;
	}
	
	/**
	 * No template is set here, so an adapter made this way reports zero items.
	 */
	public ImageFiltersAdapter(Context context) {				
		setContext(context);
	}
	
	public ImageFiltersAdapter(Context context, Bitmap templateBitmap) {				
		setContext(context);
		setTemplateBitmap(templateBitmap);
	}
		
	/**
	 * Builds the list only on the first call and returns the same list afterwards, so the preview
	 * task starts at most once per adapter.
	 */
	private ArrayList<Filter> getItems()
	{
		if(mItems == null)
		{
			 mItems = new ArrayList<Filter>();
			 
			 if(getTemplateBitmap() != null)
			 {
				 BitmapDrawable normalFilter = new BitmapDrawable(getTemplateBitmap());								
				 mItems.add(new Filter(normalFilter, mContext.getString(filtersNames[0]), 0));
							 
				 // Indexes 1 to 10 match the preset numbers used in doInBackground, so entry ind
				 // later receives the preview for preset ind. For i=9, ind=10 is below the array
				 // length of 11 and uses filter_10; an index past the array would get an empty
				 // name.
				 for(int i = 0; i < 10; i++)
				 {					
					int ind = i + 1;
					mItems.add(new Filter(null, ind < filtersNames.length ? mContext.getString(filtersNames[ind]) : "", ind));
				 }
				 
				 // Started only after all eleven entries exist, because the task writes into
				 // mItems by index.
				 new GenerateFiltersPreviewsAsyncTask().execute(new Void[]{null, null});
			 }		 						
		}
		
		return mItems;
		
	}
	
	@Override
	public int getCount() {
		return getItems() != null ? getItems().size() : 0;
	}

	@Override
	public Filter getItem(int position) {		
		return getItems() != null ? getItems().get(position) : null;
	}

	/**
	 * The position itself serves as the id.
	 */
	@Override
	public long getItemId(int index) {
		return index;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
					
		// Inflated only when there is no view to recycle; a recycled view is filled again below.
		if (convertView == null) {
			convertView = ((LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.attachment_filter, null);			
		}
				
		if(convertView instanceof ViewGroup)
		{
			ViewGroup itemContent = (ViewGroup)convertView;
			ImageView preview = (ImageView)itemContent.findViewById(R.id.filterpreview);
			ProgressBar previewProgress = (ProgressBar)itemContent.findViewById(R.id.filter_progress);
			TextView name = (TextView)itemContent.findViewById(R.id.filtername);
			
			if(preview != null)
			{
				preview.setScaleType(ImageView.ScaleType.CENTER_CROP);	
				
				// getItem builds the list first if it does not exist yet.
				Filter filter = getItem(position);			
				// The preview is shown and the progress bar hidden only once the filtered image
				// exists. Until then the progress bar shows, also in a recycled row.
				if(filter.getImage() != null)
				{
					preview.setVisibility(View.VISIBLE);
					previewProgress.setVisibility(View.GONE);
				}
				else
				{
					previewProgress.setVisibility(View.VISIBLE);
				}
				preview.setImageDrawable(filter.getImage());
				
				if(name != null)				
				{
					name.setText(filter.getName());				
				}
				
			}
			
		}
		
		return convertView;
	}
	
	/**
	 * Renders the ten previews off the UI thread. After each one, publishProgress makes
	 * onProgressUpdate run on the UI thread and redraw the list.
	 */
	class GenerateFiltersPreviewsAsyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			notifyDataSetChanged();
		}

		@Override
		protected Boolean doInBackground(Void... params) {		
			try {
				ImageEditor sample = new ImageEditor(getTemplateBitmap());
				
				for(int i = 0; i < 10; i++)
				{
					int ind = i + 1;					
					// Each preset is applied to sample.copy() rather than to sample itself.
					Bitmap filteredBitmap = EffectPresets.applyEffect(sample.copy(), ind).toBitmap();

					Filter item = mItems.get(ind);					
					item.setImage(new BitmapDrawable(filteredBitmap));
					publishProgress(new Void[]{null, null});
				}
			} catch (OutOfMemoryError e) {
				// An OutOfMemoryError ends rendering early. Entries already filled keep their
				// previews, the rest stay null and keep showing the progress bar, and
				// onPostExecute skips its final refresh.
				return false;
			}
			
			return true;			
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);			
			
			// The final refresh runs only when all ten previews were rendered.
			if(result)
				notifyDataSetChanged();
		}
		
				
	}
}

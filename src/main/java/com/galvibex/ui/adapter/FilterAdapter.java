package com.galvibex.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordedex.pixel.EffectPresets;
import com.tordedex.pixel.ImageEditor;
import com.solronex.async.AsyncTask;
import com.lantator.R;

import java.util.ArrayList;

/**
 * Item 0 is the unfiltered source image. Items 1 to 10 are effect presets whose previews are
 * filled in by a background task, with the list refreshing as each one finishes.
 */
public class FilterAdapter extends BaseAdapter {
	
	private Bitmap sourceBitmap;
	private Context context;
	private ArrayList<FilterItem> items;
	
	private final int[] filterNames = {
			R.string.filter_normal,
			R.string.filter_1,
			R.string.filter_2,
			R.string.filter_3,
			R.string.filter_4,
			R.string.filter_5,
			R.string.filter_6,
			R.string.filter_7,
			R.string.filter_8,
			R.string.filter_9,
			R.string.filter_10
	};
	
	/**
	 * Without a source bitmap, the filter list is built empty and getCount returns 0.
	 */
	public FilterAdapter(Context context) {
		setContext(context);
	}
	
	public FilterAdapter(Context context, Bitmap image) {
		setContext(context);
		setSourceBitmap(image);
	}
	
	private Bitmap getSourceBitmap() {
		return sourceBitmap;
	}
	private void setSourceBitmap(Bitmap sourceBitmap) {
		this.sourceBitmap = sourceBitmap;
	}
	
	private Context getContext() {
		return context;
	}
	private void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Built once on first use and never rebuilt, so the preview task starts at most once. A null
	 * source leaves the list permanently empty.
	 */
	private ArrayList<FilterItem> getFilters() {
		
		// see if the filters have been made yet?
		if (items == null) {
			
			items = new ArrayList<FilterItem>();
			
			if(getSourceBitmap() != null) {
				
				// add the first filter (0 and normal). this is the unfiltered version
				BitmapDrawable defaultImage = new BitmapDrawable(getSourceBitmap());
				FilterItem firstItem		= new FilterItem(defaultImage,context.getString(filterNames[0]),0);
				items.add(firstItem);
				
				// add whats left
				for(int i=0;i<10;i++)
				{
					// the REAL index accounting for the first filter added already
					int filterIndex	= i+1;
							
					// the label falls back to empty if there is no name resource for this index
					String label	= "";
					if(filterIndex < filterNames.length) {
						label	= context.getString(filterNames[filterIndex]);
					}
					
					// add the item now, with a null drawable.
					FilterItem item	= new FilterItem(null,label,filterIndex);
					items.add(item);
				}
				
				// ask for our app worker to add the bitmap sources from processing the filters.
				new FilterPreviewTask().execute(new Void[]{null,null});
				
			} // end if there's an image passed in to create the items array
			
		} // end if items == null
		
		return items;
	}
	
	public FilterItem getFilter(int position) {
		FilterItem selectedFilter=null;
		
		if(getFilters() != null) {
			// position must be in range, or get throws IndexOutOfBoundsException.
			selectedFilter	= getFilters().get(position);
		}
		
		return selectedFilter;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		
		if(view==null) {
			
			LayoutInflater inflater	= (LayoutInflater) getContext()
					                     .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			view = inflater.inflate(R.layout.attachment_filter,null);
		}
		
		if(view instanceof ViewGroup)
		{
			ViewGroup viewGroup		= (ViewGroup)view;
			ImageView imageView		= (ImageView) viewGroup.findViewById(R.id.filterpreview);
			ProgressBar progress	= (ProgressBar) viewGroup.findViewById(R.id.filter_progress);
			TextView label			= (TextView) viewGroup.findViewById(R.id.filtername);
			
			if(imageView != null) {
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				FilterItem item	= getFilter(position);
				
				// determine if we need to show the progress yet?
				if(item.getDrawable() != null) {
					imageView.setVisibility(View.VISIBLE);
					progress.setVisibility(View.GONE);
				} else {
					progress.setVisibility(View.VISIBLE);
				}
				
				// assign the drawable to our preview. may be null in which case we need progress bar
				imageView.setImageDrawable(item.getDrawable());
				
				// assign the label text
				if(label != null)
				{
					label.setText(item.getLabel());
				} // end if we have a valid text view for the label
				
			} // end if the image view is there
			
		} // end if we have a vg view
		
		return view;
	}
	
	class FilterItem {
		
		private Drawable drawable;

		private final String label;
		
		private final int index;
		
		public void setDrawable(Drawable drawable) {
			this.drawable = drawable;
		}

		public Drawable getDrawable() {
			return drawable;
		}
		
		public String getLabel() {
			return label;
		}
		
		public FilterItem(Drawable drawable, String label, int filterNumber) {
			this.drawable	= drawable;
			this.label		= label;
			this.index		= filterNumber;
		}
	}

	@Override
	public Object getItem(int position) {
		return getFilter(position);
	}

	@Override
	public long getItemId(int position) {		
		return position;
	}
	
	// returns the number of items (and filters) we have
	@Override
	public int getCount() {
		
		int count=0;
		
		if(getFilters() != null) {
			count	= getFilters().size();
		}
		
		return count;
	}
	
	// inner class worker to generate the images in the background thread
	class FilterPreviewTask extends AsyncTask {

		@Override
		protected void onProgressUpdate(Object[] values) {
			// The untyped AsyncTask methods forward to typed helpers, and the casts rely on this
			// task only passing Void arrays.
			onFilterProgress((Void[])values);
		}

		protected void onFilterProgress(Void... values) {
			super.onProgressUpdate(values);
			
			// serves the purpose of refreshing the views to show the new bitmaps as each one finishes
			notifyDataSetChanged();
		}

		@Override
		protected Object doInBackground(Object[] voids) {
			return generateFilterPreviews((Void[])voids);
		}
		
		protected Boolean generateFilterPreviews(Void... params) {
			
			try {
				// create the base image editor that we will use as the source for each effect
				ImageEditor originalEditor	= new ImageEditor(getSourceBitmap());
				
				for(int i=0;i<10;i++) {
					
					// adjust for the actual index of the filters ...
					int filterIndex	= i+1;
					
					// here's where the real work is done
					Bitmap filteredBitmap = EffectPresets.applyEffect(originalEditor.copy(), filterIndex).toBitmap();
					
					// convert to a workable format the views and assign as drawable ot the filter class 
					BitmapDrawable drawable		= new BitmapDrawable(filteredBitmap);
					(items.get(filterIndex)).setDrawable(drawable);
					
					// report progress so the list refreshes with each new preview
					publishProgress(new Void[]{null,null});
					
				} // end for loop for the filters
				
			} // end trying to generate the bitmaps
			
			// give up when running out of memory
			catch(OutOfMemoryError oom) {
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Object result) {
			onFilterComplete((Boolean) result);
		}
		
		// final step to finalize
		protected void onFilterComplete(Boolean result) {
			// After an out-of-memory result there is no final refresh, but the earlier progress
			// updates have already shown the finished previews.
			super.onPostExecute(result);

			// notify listeners that we've finished -- if we haven't OOM'd
			if (result) {
				notifyDataSetChanged();
			}
		}
	}
}

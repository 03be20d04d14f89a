/*
 * Shows an attached image in a popup, lets the user apply image effects chosen from a horizontal
 * list, and can remove the attachment. init wires the buttons and the filter list onto the given
 * layout. A filter click starts ApplyFilterAsyncTask, which decodes the original downsampled
 * toward preview_size, applies the effect, saves the filtered image, and stores the thumbnail on
 * the media model and the effect index in mFilter. The preview is then reloaded from disk. On
 * dismiss, the close listener receives a Message: arg2 flags removal, arg1 flags a changed filter,
 * and obj is the media. Closing and removing are refused while a filter task is pending or
 * running.
 */
package com.lantator.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.tordedex.pixel.EffectPresets;
import com.tordedex.pixel.ImageEditor;
import com.lantator.R;
import com.lantator.activity.SendTweet;
import com.lantator.helper.PreviewImageHelper;
import com.lantator.helper.ThumbnailUtilsHelper;
import com.lantator.helper.UCLogger;
import com.lantator.net.api.image.PhotoProvider;
import com.lantator.ui.adapter.ImageFiltersAdapter;
import com.lantator.ui.widgets.HorizontialListView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AttachedMediaDialog extends PopupWindow {

	/**
	 * When false, init shows the remove button; when true, the attachment cannot be removed from
	 * this popup.
	 */
	private final boolean mCancelable;
	private boolean mIsRemoved;
	private ImageView mImagePreview;

	private final boolean mFiltersAvailable;
	private final boolean mUseMediaForFiltersPreview;
	private Handler.Callback mOnCloseListener;
	private WeakReference<Context> mContext;

	private final SendTweet.MediaModel mMedia;
	private ApplyFilterAsyncTask mFilterTask;
	/**
	 * Stays -1 until a filter task finishes, then holds the effect index, or 0 for the original.
	 * The dismiss handler compares it with the model's filter.
	 */
	private int mFilter;
	private ProgressBar mPreviewProgress;

	/**
	 * Target pixel size that the background task uses for both downsampling and the thumbnail. The
	 * constructor replaces the default with a size based on the display.
	 */
	private int preview_size = 640;

	// constructors
	public AttachedMediaDialog(Activity context, View layout,
			SendTweet.MediaModel media,
			boolean filtersAvailable, boolean useMediaForFiltersPreview,
			boolean cancelable) {
		super(layout);
		mMedia = media;
		mContext = new WeakReference<Context>(context);

		mFiltersAvailable = filtersAvailable;
		mFilter = -1;

		mUseMediaForFiltersPreview = useMediaForFiltersPreview;
		mCancelable = cancelable;
		preview_size = SendTweet.determineFilterPreviewSizeForCurrentDisplaySize(context);

		// Must come last, because init reads the flags and the media set above.
		init();
	}

	private boolean isCancelable() {
		return mCancelable;
	}

	private boolean isUsingMediaForFiltersPreview() {
		return mUseMediaForFiltersPreview;
	}

	public void performAttachmentRemove() {
		mIsRemoved = true;
	}

	private boolean isAttachmentRemoved() {
		return mIsRemoved;
	}

	private Handler.Callback getOnCloseListener() {
		return mOnCloseListener;
	}

	public void setOnCloseListener(Handler.Callback listener) {
		mOnCloseListener = listener;
	}

	// Ignored: the dismiss listener is set internally in init(), use setOnCloseListener instead
	@Override
	public void setOnDismissListener(OnDismissListener onDismissListener) {
	}

	private SendTweet.MediaModel getAttachment() {
		return mMedia;
	}

	private Integer getAppliedFilter() {
		return mFilter;
	}

	private void setAppliedFilter(int filter) {
		mFilter = filter;
	}

	private Context getContext() {
		return mContext.get();
	}
	
	// public & static methods
	public void onConfigurationChanged(int newWidth, int newHeight) {
		super.update(newWidth, newHeight);
	}

	/**
	 * Looks for a filtered copy first and falls back to the original. Example: path "/a/" and name
	 * "img" tries /a/img_f.jpg, then /a/img_f.png, then getFullPath(). It returns null if none of
	 * these exists.
	 */
	public static String extractImagePath(SendTweet.MediaModel preview) {
		String path;
		String previewPath = preview.getPath() + preview.getName();
		File file;
		
		path = previewPath + "_f.jpg";
		file = new File(path);
		if (!file.exists()) {
			path = previewPath + "_f.png";
			file = new File(path);
			if (!file.exists()) {
				path = preview.getFullPath();
				file = new File(path);
				path = (file.exists()) ? path : null;
			}
		}
		return path;
	}

	// private methods
	private boolean areFiltersAvailable() {
		return mFiltersAvailable;
	}

	private ViewGroup getMainContentView() {
		// If the layout root is not a ViewGroup, this returns null and init wires nothing.
		return (getContentView() != null && getContentView() instanceof ViewGroup) ? (ViewGroup) getContentView()
				: null;
	}

	/**
	 * Takes the old bitmap before clearing the view, so it can be recycled only after the
	 * ImageView no longer draws it.
	 */
	private void updatePreviewImage() {
		if (mImagePreview != null) {
			Drawable drawable = mImagePreview.getDrawable();
			Bitmap bitmap = null;
			if (drawable != null && drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			}

			mImagePreview.setImageBitmap(null);

			if (getAttachment() != null) {
				try {
					mImagePreview.setImageBitmap(BitmapFactory.decodeFile(extractImagePath(getAttachment())));
				} catch (OutOfMemoryError err) {
					UCLogger.e(AttachedMediaDialog.class.getSimpleName(), "", err);
					System.gc();
				}
			}

			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	private boolean	filterTaskInProccess() {
		// True while the task is pending or running; false when no task was started or it has
		// finished.
		return (mFilterTask != null && mFilterTask.getStatus() != AsyncTask.Status.FINISHED);
	}
	
	private void showPreviewProgress() {
		if (mPreviewProgress != null) {
			mPreviewProgress.setVisibility(View.VISIBLE);
		}
	}

	private void hidePreviewProgress() {
		if (mPreviewProgress != null) {
			mPreviewProgress.setVisibility(View.GONE);
		}
	}

	private void init() {
		ViewGroup content = getMainContentView();
		if (content != null) {
			mImagePreview = (ImageView) content.findViewById(R.id.imagepreview);
			mPreviewProgress = (ProgressBar) content.findViewById(R.id.preview_progress_bar);

			Context context = getContext();

			updatePreviewImage();

			View.OnClickListener completeListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Dismissing now would report mFilter before the running task sets it, so the
					// user is told to wait.
					if (filterTaskInProccess()) {
						Toast.makeText(getContext(),
								R.string.attachments_dialog_please_wait,
								Toast.LENGTH_SHORT).show();
					} else {
						dismiss();
					}
				}
			};
			ViewGroup backButton = (ViewGroup) content.findViewById(R.id.back_button);
			if (backButton != null) {
				backButton.setOnClickListener(completeListener);
			}
			ImageButton complete = (ImageButton) content.findViewById(R.id.complete_button);
			if (complete != null) {
				complete.setOnClickListener(completeListener);
			}

			// The remove button is offered only when the popup is not cancelable.
			if (!isCancelable()) {
				ImageButton removeItemsButton = (ImageButton) content.findViewById(R.id.remove_items_button);
				if (removeItemsButton != null) {
					removeItemsButton.setVisibility(View.VISIBLE);

					removeItemsButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mFilterTask != null
									&& mFilterTask.getStatus() != AsyncTask.Status.FINISHED) {
								Toast.makeText(getContext(),
										R.string.attachments_dialog_please_wait,
										Toast.LENGTH_SHORT).show();
							} else {
								showRemoveMediaDialog();
							}
						}
					});
				}
			}

			HorizontialListView filterslist = (HorizontialListView) content.findViewById(R.id.filterslist);
			if (areFiltersAvailable()) {
				filterslist.setVisibility(View.VISIBLE);

				// Filter thumbnails are built from the attachment itself. With an Activity context
				// the file is decoded at the filter_preview_height dimension, and an out-of-memory
				// error leaves the preview null. Otherwise the model's in-memory image is used.
				if (isUsingMediaForFiltersPreview()) {
					Bitmap preview;
					if (getContext() != null && getContext() instanceof Activity) {
						preview = null;
						try {
							int previewHeight = getContext().getResources().getDimensionPixelSize(R.dimen.filter_preview_height);
							preview = PreviewImageHelper.getImagePreview((Activity) getContext(),
									getAttachment().getFullPath(), previewHeight);
						} catch (OutOfMemoryError error) {
							// ignore
						}
					} else {
						preview = getAttachment().getImage();
					}
					
					filterslist.setAdapter(new ImageFiltersAdapter(context, preview));
				} else {
					filterslist.setAdapter(new ImageFiltersAdapter(context));
				}

				filterslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> viewAdapter,
							View view, int index, long id) {
						// Clicks while a task is pending or running are ignored. The list index is
						// the effect number, and index 0 restores the original.
						if (!filterTaskInProccess()) {
							mFilterTask = new ApplyFilterAsyncTask();
							FilterParameters[] params = {
									new FilterParameters(getAttachment(), index)
							};
							mFilterTask.execute(params);
						}
					}
				});
			}

			// Calls super directly because this class's setOnDismissListener override discards
			// listeners.
			super.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					if (getOnCloseListener() != null) {
						Message msg = new Message();
						// Set when showRemoveMediaDialog confirmed the removal before dismissing.
						msg.arg2 = (isAttachmentRemoved()) ? 1 : 0;
						if (getAttachment() != null) {
							// Reported as changed only if a filter ran here and differs from the
							// model's. Example: model 2, user picks 3, so arg1 is 1. Picking 2
							// again, or nothing (-1), gives 0.
							msg.arg1 = (getAppliedFilter() >= 0 &&
									getAttachment().getAppliedFilter() != getAppliedFilter()) ? 1 : 0;
							if (msg.arg1 == 1) {
								// Only real effects are sent as analytics events; returning to the
								// original (0) is not logged.
								if (getAppliedFilter() > 0) {
									Map<String, String> map = new HashMap<String, String>();
									map.put("filtertype", getAppliedFilter().toString());
									FlurryAgent.onEvent("imageFilterApplied", map);
									map.clear();
								}
								getAttachment().setAppliedFilter(getAppliedFilter());
							}
						}
						msg.obj = getAttachment();
						// Runs synchronously within onDismiss, after the model has been updated
						// with the new filter.
						getOnCloseListener().handleMessage(msg);
					}
				}
			});
		}
	}

	/**
	 * OK marks the attachment removed and then dismisses, so the close listener sees arg2 = 1.
	 * Cancel just closes the alert.
	 */
	private void showRemoveMediaDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		dialog.setTitle(android.R.string.dialog_alert_title);
		dialog.setMessage(R.string.remove_photo_message);
		dialog.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				performAttachmentRemove();
				dismiss();
			}
		});
		dialog.setNegativeButton(android.R.string.cancel, null);

		dialog.create().show();
	}

	// tasks
	class ApplyFilterAsyncTask extends AsyncTask<FilterParameters, Void, FilterResult> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showPreviewProgress();
		}

		@Override
		protected FilterResult doInBackground(FilterParameters... params) {
			FilterResult result = null;
			if (params != null && params.length != 0) {
				FilterParameters task = params[0];
				Bitmap bitmap = null;
				Bitmap original = null;
				Bitmap filtered = null;
				Integer appliedFilter = null;
				if (task != null
						&& !((task.getPreview() == null) | (task.getSelectedEffect() == -1))) {
					try {
						File origin = new File(task.getPreview().getFullPath());
						String filtername = task.getPreview().getName() + "_f";
						BitmapFactory.Options options = null;
						int preview_size = AttachedMediaDialog.this.preview_size;
						// Chooses the decode sample size from the file and the target pixel size,
						// so large photos are decoded downsampled.
						int sampleSize = PhotoProvider.getSampleSizeForPixelSize(origin, preview_size);
						options = new BitmapFactory.Options();
						options.inSampleSize = sampleSize;
						// Effect 0 deletes any earlier filtered jpg or png, so extractImagePath
						// falls back to the original file. appliedFilter stays null, and mFilter
						// becomes 0 below.
						if (task.getSelectedEffect() == 0) {
							String nameMask = task.getPreview().getPath() + filtername;
							File temp = null;
							temp = new File(nameMask + ".jpg");
							if (temp.exists()) {
								temp.delete();
							}
							temp = new File(nameMask + ".png");
							if (temp.exists()) {
								temp.delete();
							}
							original = BitmapFactory.decodeFile(origin.getAbsolutePath(), options);
							bitmap = ThumbnailUtilsHelper.createProportionalThumbnail(original, preview_size);
							if (bitmap == null) {
								bitmap = original;
							}
						} else {
							// If the original file is missing, nothing is decoded, the model image
							// is left as it is, and mFilter is still set to 0 below.
							if (origin.exists()) {
								original = BitmapFactory.decodeFile(origin.getAbsolutePath(), options);
								ImageEditor filter = new ImageEditor(original);
								filtered = EffectPresets.applyEffect(filter, task.getSelectedEffect()).toBitmap();
								// Saves the filtered image under the name plus "_f" as PNG before
								// shrinking it, so the full filtered result stays on disk.
								PreviewImageHelper.saveBitmapInTemporaryStorage(filtered, filtername,	Bitmap.CompressFormat.PNG);
								bitmap = ThumbnailUtilsHelper.createProportionalThumbnail(filtered, preview_size);
								appliedFilter = task.getSelectedEffect();
								// If no thumbnail can be made, the full filtered bitmap is kept
								// instead.
								if (bitmap == null) {
									bitmap = filtered;
								}
							}
						}
					} catch (OutOfMemoryError err) {
						// Errors are returned rather than thrown, so onPostExecute on the UI
						// thread can react to them.
						return new FilterResult(err);
					} catch (IOException e) {
						return new FilterResult(e);
					} finally {
						// Recycles the intermediate bitmaps unless one of them became the kept
						// result. Example: if the thumbnail helper returned null for effect 0,
						// bitmap == original and original survives.
						if (original != null
								&& original != bitmap) {
							original.recycle();
						}
						if (filtered != null
								&& bitmap != filtered) {
							filtered.recycle();
						}
					}

					if (bitmap != null) {
						// The thumbnail replaces the model's image; updatePreviewImage later reads
						// from disk, not from this bitmap.
						getAttachment().setImage(bitmap);
					}

					if (appliedFilter != null) {
						setAppliedFilter(appliedFilter);
					} else {
						setAppliedFilter(0);
					}

					// A result with a null error signals success to onPostExecute.
					result = new FilterResult(null);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(FilterResult result) {
			super.onPostExecute(result);

			hidePreviewProgress();

			if (result != null) {
				Throwable error = result.getError();
				if (error == null) {
					if (mFilterTask != null
							&& mFilterTask.getStatus() != Status.FINISHED) {
						mFilterTask.cancel(true);
					}

					// Reloads the preview from the filtered file, or from the original after
					// effect 0.
					updatePreviewImage();
				} else {
					// Only out-of-memory errors are shown to the user; an IOException ends without
					// feedback.
					if (error instanceof OutOfMemoryError) {
						Toast.makeText(getContext(),
								"Image is too large to apply this effect",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * A null error means the filter was applied.
	 */
	class FilterResult {
		private final Throwable mError;

		public Throwable getError() {
			return mError;
		}

		public FilterResult(Throwable error) {
			mError = error;
		}
	}

	/**
	 * Carries the media model and the chosen effect index for one task run; -1 means no effect and
	 * the task does nothing.
	 */
	class FilterParameters {
		private final SendTweet.MediaModel mPreview;
		private final int mSelectedEffect;

		public SendTweet.MediaModel getPreview() {
			return mPreview;
		}

		public int getSelectedEffect() {
			return mSelectedEffect;
		}

		public FilterParameters(SendTweet.MediaModel preview, int selectedEffect) {
			mPreview = preview;
			mSelectedEffect = selectedEffect;
		}
	}
}

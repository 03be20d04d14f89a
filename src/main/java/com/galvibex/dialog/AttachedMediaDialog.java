/*
 * Shows a popup preview of one attached image with optional filter thumbnails, a remove action and
 * close buttons, then reports the outcome through a Handler.Callback on dismiss. The view passed
 * as anchor becomes the popup content, and setupViews wires its children once during construction.
 * A filter tap runs FilterTask in the background, which decodes the source file, saves or deletes
 * the filtered copy, stores the bitmap and index, then reloads the preview. On dismiss, the
 * callback gets the media in obj, the remove flag in arg2 and the filter-changed flag in arg1.
 */
package com.galvibex.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import com.galvibex.activity.SendTweet;
import com.galvibex.helper.BitmapUtils;
import com.galvibex.net.api.image.SampleSizeCalculator;
import com.galvibex.ui.adapter.FilterAdapter;
import com.galvibex.ui.widgets.HorizontialListView;
import com.solronex.async.AsyncTask;
import com.solronex.helper.BitmapResizer;
import com.solronex.helper.LogHelper;
import com.lantator.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AttachedMediaDialog extends PopupWindow {

    /**
     * This is a weak reference, so this popup alone does not keep the activity reachable.
     * getActivityContext can return null once the activity is collected.
     */
    private WeakReference<Context> contextRef;
    private final SendTweet.MediaModel media;
    /**
     * Set by setApplied, which the remove confirmation calls on OK. It is reported to the callback
     * as arg2.
     */
    private boolean filterApplied;
    private Handler.Callback filterCallback;
    private final boolean filtersEnabled;
    /**
     * This is the filter index chosen in this session, or -1 until a FilterTask completes. The
     * dismiss handler treats any negative value as no change.
     */
    private int selectedFilter;
    private final boolean readOnly;
    private ImageView previewImage;
    private FilterTask filterTask;
    private final boolean filterPreview;
    private ProgressBar progressBar;
    /**
     * 640 is only the starting value. The constructor replaces it with SendTweet.getMaxImageSize
     * before any FilterTask can read it.
     */
    private int maxSize = 640;

    public AttachedMediaDialog(final Activity context, View anchor, final SendTweet.MediaModel media, final boolean filtersEnabled, boolean filterPreview, boolean readOnly) {
        // PopupWindow takes this view as its content view, and getContentRoot later returns that
        // same view.
        super(anchor);
        this.media = media;
        contextRef = new WeakReference<Context>(context);
        this.filtersEnabled = filtersEnabled;
        this.selectedFilter = -1;
        this.filterPreview = filterPreview;
        this.readOnly = readOnly;

        this.maxSize = SendTweet.getMaxImageSize(context);
        // This runs last because setupViews reads media, filtersEnabled, filterPreview and
        // readOnly, which must already be set.
        setupViews();
    }

    private boolean isReadOnly() {
        return readOnly;
    }

    private boolean isFilterPreview() {
        return filterPreview;
    }

    public void setApplied() {
        this.filterApplied = true;
    }

    private boolean isApplied() {
        return filterApplied;
    }

    private Handler.Callback getFilterCallback() {
        return filterCallback;
    }

    public void setFilterCallback(Handler.Callback filterCallback) {
        this.filterCallback = filterCallback;
    }

    /**
     * This is left empty so callers cannot replace the listener that setupViews installs through
     * super. That listener is what sends the result message.
     */
    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        //do not allow user to overwrite this listener
    }

    private SendTweet.MediaModel getMedia() {
        return media;
    }

    private Integer getSelectedFilter() {
        return selectedFilter;
    }

    private void setSelectedFilter(int selectedFilter) {
        this.selectedFilter = selectedFilter;
    }

    private Context getActivityContext() {
        return contextRef.get();
    }

    public void updateSize(int width, int height) {
        super.update(width, height);
    }

    private boolean areFiltersEnabled() {
        return filtersEnabled;
    }

    /**
     * Returns null when the content is not a ViewGroup. In that case setupViews wires nothing, not
     * even the dismiss listener.
     */
    private ViewGroup getContentRoot() {
        return super.getContentView() != null && super.getContentView() instanceof ViewGroup ? (ViewGroup) super.getContentView() : null;
    }

    /**
     * Reloads the preview from whichever file getMediaPath picks. After a filter run, that is the
     * saved filtered copy; after index 0, it is the original again, because the copies were
     * deleted.
     */
    private void refreshPreview() {
        if (previewImage != null) {

            Bitmap previousBitmap = null;

            Drawable drawable = previewImage.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                previousBitmap = ((BitmapDrawable) drawable).getBitmap();
            }

            // The view is cleared before decoding, and the old bitmap is recycled only at the end.
            // This way the ImageView never keeps a recycled bitmap, even when decoding fails and
            // leaves it empty.
            previewImage.setImageBitmap(null);

            if (getMedia() != null) {
                try {
                    previewImage.setImageBitmap(BitmapFactory.decodeFile(AttachedMediaDialog.getMediaPath(getMedia())));
                } catch (OutOfMemoryError oome) {
                    // An OutOfMemoryError while decoding leaves the preview blank instead of
                    // propagating.
                    LogHelper.logErrorWithThrowable("AttachedMediaDialog", "", oome);
                    System.gc();
                }
            }
            if (previousBitmap != null) {
                previousBitmap.recycle();
            }
        }
    }

    /**
     * Returns the path of the filtered image if one was saved, else the original one,
     * or null if neither file exists.
     */
    public static String getMediaPath(SendTweet.MediaModel media) {
        // The directory is concatenated as is, so it must end with a separator. For "/pics/" and
        // "img", the checks run /pics/img_f.jpg, then /pics/img_f.png, then media.getPath().
        String filePath = media.getDirectory() + media.getName() + "_f.jpg";
        File file = new File(filePath);
        if (!file.exists()) {
            filePath = media.getDirectory() + media.getName() + "_f.png";
            file = new File(filePath);
            if (!file.exists()) {
                filePath = media.getPath();
                file = new File(filePath);
                if (!file.exists()) {
                    filePath = null;
                }
            }
        }
        return filePath;
    }

    private boolean isFilterBusy() {
        // A task counts as busy from its creation until its status reaches FINISHED. The close
        // handler, the remove handler and filter taps all test this condition.
        return (filterTask != null && filterTask.getStatus() != AsyncTask.Status.FINISHED);
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void setupViews() {
        ViewGroup pmRoot = getContentRoot();
        if (pmRoot != null) {
            previewImage = (ImageView) pmRoot.findViewById(R.id.imagepreview);
            progressBar = (ProgressBar) pmRoot.findViewById(R.id.preview_progress_bar);
            final Context context = getActivityContext();

            refreshPreview();

            View.OnClickListener closeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing is refused with a toast while a filter runs, so the dismiss message
                    // is not sent before the task stores its result.
                    if (isFilterBusy()) {
                        Toast.makeText(getActivityContext(), R.string.attachments_dialog_please_wait, Toast.LENGTH_SHORT).show();
                    } else {
                        AttachedMediaDialog.this.dismiss();
                    }
                }
            };

            ViewGroup backButton = (ViewGroup) pmRoot.findViewById(R.id.back_button);
            if (backButton != null) {
                backButton.setOnClickListener(closeListener);
            }

            ImageButton completeButton = (ImageButton) pmRoot.findViewById(R.id.complete_button);
            if (completeButton != null) {
                completeButton.setOnClickListener(closeListener);
            }

            // In read-only mode, the remove button keeps whatever visibility the layout gives it
            // and gets no listener.
            if (!isReadOnly()) {
                ImageButton removeItemsButton = (ImageButton) pmRoot.findViewById(R.id.remove_items_button);
                if (removeItemsButton != null) {
                    removeItemsButton.setVisibility(View.VISIBLE);
                    removeItemsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (filterTask == null || filterTask.getStatus() == AsyncTask.Status.FINISHED) {
                                confirmRemove();

                            } else {
                                Toast.makeText(getActivityContext(), R.string.attachments_dialog_please_wait, Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                }
            }

            HorizontialListView filterslist = (HorizontialListView) pmRoot.findViewById(R.id.filterslist);

            if (areFiltersEnabled()) {
                filterslist.setVisibility(View.VISIBLE);
                FilterAdapter filterAdapter;
                if (isFilterPreview()) {
                    Bitmap bitmap;
                    // With an Activity context, thumbnails use a copy of the file scaled to the
                    // filter_preview_height dimension. An OutOfMemoryError leaves bitmap null for
                    // the fallback below.
                    if (getActivityContext() != null && getActivityContext() instanceof Activity) {
                        bitmap = null;
                        try {
                            int height = getActivityContext().getResources().getDimensionPixelSize(R.dimen.filter_preview_height);
                            bitmap = BitmapUtils.loadScaledBitmap((Activity) getActivityContext(), getMedia().getPath(), height);
                        } catch (OutOfMemoryError oome) {
                            //we'll recover from this later
                        }
                    } else {
                        bitmap = getMedia().getBitmap();
                    }

                    if (bitmap == null) {
                        // fall back to the media's own bitmap
                        bitmap = getMedia().getBitmap();
                    }
                    filterAdapter = new FilterAdapter(context, bitmap);
                } else {
                    // With filterPreview off, the adapter is built without a source bitmap.
                    filterAdapter = new FilterAdapter(context);
                }


                filterslist.setAdapter(filterAdapter);

                filterslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Taps made while a task is running are dropped, not queued. The tapped
                        // position becomes the filter index, so position 0 means no filter.
                        if (!isFilterBusy()) {
                            //do apply filter
                            filterTask = new FilterTask();
                            FilterRequest[] params = new FilterRequest[1];
                            params[0] = new FilterRequest(getMedia(), position);
                            filterTask.execute(params);
                        }
                    }
                });
            }
            // This is installed through super because this class's own setOnDismissListener
            // ignores its argument.
            super.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (getFilterCallback() != null) {
                        Message m = new Message();
                        // arg2 is 1 when removal was confirmed or setApplied was called from
                        // outside.
                        m.arg2 = isApplied() ? 1 : 0;
                        boolean filterChanged = false;

                        if (getMedia() != null) {
                            // For example, media filter 2 with selectedFilter 3 gives arg1 = 1.
                            // selectedFilter -1 (no completed task) or 2 gives 0.
                            filterChanged = getSelectedFilter() >= 0 && getMedia().getFilter() != getSelectedFilter();
                            m.arg1 = filterChanged ? 1 : 0;
                            if (m.arg1 == 1) {
                                // The analytics event fires only for an index above 0. The media's
                                // filter is still updated to 0 when "no filter" was chosen.
                                if (getSelectedFilter() > 0) {
                                    Map<String, String> flurryParams = new HashMap<String, String>();
                                    flurryParams.put("filtertype", getSelectedFilter().toString());
                                    FlurryAgent.onEvent("imageFilterApplied", flurryParams);
                                    flurryParams.clear();
                                }
                                getMedia().setFilter(getSelectedFilter());
                            }

                        }
                        // The callback runs only if one was set, and obj carries the media whether
                        // or not anything changed.
                        m.obj = getMedia();
                        getFilterCallback().handleMessage(m);
                    }
                }
            });
        }
    }

    /**
     * On OK, this marks the result applied and dismisses the popup, so removal reaches the caller
     * through the dismiss message with arg2 = 1. Cancel does nothing.
     */
    private void confirmRemove() {
        android.support.v7.app.c.a builder = new android.support.v7.app.c.a(getActivityContext());
        builder.a(android.R.string.dialog_alert_title);
        builder.b(R.string.remove_photo_message);
        builder.a(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setApplied();
                AttachedMediaDialog.this.dismiss();
            }
        });
        builder.b(android.R.string.cancel, null);
        builder.b().show();
    }

    /**
     * Carries the media and the tapped filter index into doInBackground.
     */
    class FilterRequest {
        private final SendTweet.MediaModel media;
        private final int index;

        public SendTweet.MediaModel getMedia() {
            return media;
        }

        public int getIndex() {
            return index;
        }

        public FilterRequest(SendTweet.MediaModel media, int index) {
            this.media = media;
            this.index = index;
        }

    }

    /**
     * A null error means success. Otherwise it holds the OutOfMemoryError or IOException that
     * stopped the run.
     */
    class FilterResult {
        private final Throwable error;

        public Throwable getError() {
            return error;
        }

        public FilterResult(Throwable error) {
            this.error = error;
        }

    }

    class FilterTask extends AsyncTask<FilterRequest, Void, FilterResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress is shown before the background work starts, and onPostExecute hides it for
            // every outcome.
            showProgress();
        }

        @Override
        protected FilterResult doInBackground(FilterRequest... params) {
            FilterResult result = null;
            // Missing input or index -1 returns null, and onPostExecute then only hides the
            // progress bar.
            if (params == null || params.length == 0 || params[0] == null || params[0].getMedia() == null | params[0].getIndex() == -1) {
                return result;
            }

            Bitmap original = null;
            Bitmap filtered = null;
            Bitmap fullSize = null;
            Bitmap scaledFiltered = null;
            Integer index = null;
            boolean completed = false;

            try {

                File file = new File(params[0].getMedia().getPath());
                final String filteredName = params[0].getMedia().getName() + "_f";
                // The sample size computed by SampleSizeCalculator for maxSize is applied to both
                // decodes below, so neither branch reads the file at full resolution unless the
                // sample size is 1.
                int downsize = SampleSizeCalculator.calculateSampleSize(file, maxSize);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = downsize;
                // Index 0 deletes both saved filtered copies so getMediaPath falls back to the
                // original. It then rebuilds the in-memory bitmap from the source file.
                if (params[0].getIndex() == 0) {

                    // no filter: drop the saved filtered copies and use the original image
                    String fileName = params[0].getMedia().getDirectory() + filteredName;
                    File outputFile = new File(fileName + ".jpg");
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    outputFile = new File(fileName + ".png");
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }

                    original = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                    scaledFiltered = BitmapResizer.scaleToFit(original, maxSize);
                    filtered = scaledFiltered == null ? original : scaledFiltered;

                } else if (file.exists()) {
                    original = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    // The filter output is saved as a PNG named with the _f suffix. The unscaled
                    // result is kept in fullSize so it can be recycled once a scaled copy replaces
                    // it.
                    filtered = com.b.a.a.a.a.b.a(new com.b.a.a.a.a.e(original), params[0].getIndex()).b();

                    BitmapUtils.saveBitmap(filtered, filteredName, Bitmap.CompressFormat.PNG, AttachedMediaDialog.this.getActivityContext());
                    scaledFiltered = BitmapResizer.scaleToFit(filtered, maxSize);
                    index = params[0].getIndex();

                    fullSize = filtered;
                    if (scaledFiltered != null) {
                        filtered = scaledFiltered;
                    }
                }
                // completed is set only when the try body ends without an exception. The finally
                // block and the early return below both depend on it.
                completed = true;

            } catch (OutOfMemoryError oom) {
                result = new FilterResult(oom);
            } catch (IOException e) {
                result = new FilterResult(e);
            } finally {
                // on failure release everything except the scaled bitmap
                if (!completed) {
                    if (original != null && original != scaledFiltered) {
                        original.recycle();
                    }

                    if (filtered != null && filtered != scaledFiltered) {
                        filtered.recycle();
                    }
                }
            }

            if (!completed) {
                return result;
            }

            // On success, only the bitmap handed to the media is kept. The decoded original is
            // recycled unless it is that bitmap, as happens for index 0 when scaleToFit returns
            // null.
            if (original != null && filtered != original) {
                original.recycle();
            }

            // fullSize differs from filtered only when scaling produced a new bitmap. In that case
            // the unscaled filter output is no longer needed.
            if (fullSize != null && filtered != fullSize) {
                fullSize.recycle();
            }

            if (filtered != null) {
                AttachedMediaDialog.this.getMedia().setBitmap(filtered);
            }

            // index stays null both for index 0 and for a missing source file, so both cases
            // record filter 0.
            if (index != null) {
                AttachedMediaDialog.this.setSelectedFilter(index);
            } else {
                AttachedMediaDialog.this.setSelectedFilter(0);
            }


            return new FilterResult(null);
        }

        @Override
        protected void onPostExecute(FilterResult result) {
            super.onPostExecute(result);
            hideProgress();

            // null comes only from the early return for bad input in doInBackground.
            if (result == null) {
                return;
            }

            // On success the preview is reloaded from disk. An OutOfMemoryError shows a toast, and
            // an IOException shows nothing to the user.
            if (result.getError() == null) {

                if (filterTask != null && filterTask.getStatus() != AsyncTask.Status.FINISHED) {
                    filterTask.cancel(true);
                }
                refreshPreview();
            } else if (result.getError() instanceof OutOfMemoryError) {
                Toast.makeText(getActivityContext(), "Image is too large to apply this effect", Toast.LENGTH_SHORT).show();
            }

        }

    }

}

/*
 * Abstract dialog for picking a hashtag: subclasses implement onHashtagChosen, which receives the
 * chosen text from whichever path the user takes. onCreate sets the layout, fills the autocomplete
 * field from the hashtags in TwitterApiPlus, and wires the Done, Refresh and Cancel buttons.
 * onStart then seeds the field with initialText and listens for keyboard submit actions. Refresh
 * rebuilds the hashtag cache from stored tweets through the application's data source, so
 * setApplication must be called before that button is used.
 */
package com.galvibex.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.l;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.HashtagExtractor;
import com.galvibex.helper.SafeUiHelper;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.ui.adapter.HashtagAdapter;
import com.solronex.async.AsyncTask;
import com.lantator.R;

import java.util.List;

/**
 * This is the dialog that helps the user to select the new hashtag.
 */
abstract public class HashtagAutocompleteDialog extends l {
    AutoCompleteTextView autoCompleteView;
    boolean ready = false;
    private UberSocialApplication application;

    /**
     * Written into the field by onStart on every start, replacing whatever was typed; empty by
     * default.
     */
    String initialText = "";
    /**
     * When true, onCreate replaces the Done button's layout label with the general OK string.
     */
    boolean showOkLabel = true;

    Context context;

    public HashtagAutocompleteDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void setApplication(UberSocialApplication application) {
        this.application = application;
    }

    public abstract void onHashtagChosen(String hashtag);

    public void setInitialText(String text) {
        initialText = text;
    }

    @Override
    public void onStart() {
        autoCompleteView.setText(initialText);
        autoCompleteView.requestFocus();

        // Puts the cursor at the end of the seeded text; a null initialText throws on length(),
        // and the catch leaves the cursor where setText put it.
        try {
            autoCompleteView.setSelection(initialText.length(), initialText.length());
        } catch (Exception e) {
            // ignored
        }

        //listen for the Enter-key press; mimics actual "submit" functionality
        //without the actual submit button having been tapped
        autoCompleteView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // GO, DONE and NEXT all count as submit; any other action returns false and is
                // left to default handling.
                if (actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    submitText();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Passes the raw field text, untrimmed and possibly empty, to onHashtagChosen and then closes
     * the dialog.
     */
    public void submitText() {
        onHashtagChosen(autoCompleteView.getText().toString());
        dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // A hardware Enter reports the text like submitText but, unlike it, does not dismiss; keys
        // other than Enter and Back return false.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            onHashtagChosen(autoCompleteView.getText().toString());
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_autocomplete);
        setTitle(context.getText(R.string.dialogtitle_autocompletehashtag));

        autoCompleteView = (AutoCompleteTextView) findViewById(R.id.recipient);
        // Asks for the soft keyboard to be visible when the window gains focus, so typing can
        // start at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Suggestions are the cached hashtags, read once when the dialog is created.
        final HashtagAdapter adapter = new HashtagAdapter(context, TwitterApiPlus.getInstance().getHashtags());
        autoCompleteView.setAdapter(adapter);

        autoCompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // A suggestion tap passes the adapter's item at that position rather than the
                // field text, then dismisses.
                onHashtagChosen((String) adapter.getItem(pos));
                dismiss();
            }
        });

        final Button buttonDone = (Button) findViewById(R.id.buttonDone);
        if (showOkLabel)
            buttonDone.setText(R.string.general_ok);
        buttonDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onHashtagChosen(autoCompleteView.getText().toString());
                dismiss();
            }
        });

        Button buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
        buttonRefresh.setText(R.string.dialog_update_hashtags);
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // action for updating hashtags. Updates in background
                new AsyncTask<Void, Void, List>() {
                    @Override
                    protected List a(Void... params) {
                        try {

                            // extracting hashtags from passed tweets
                            List<Tweet> tweets = application.getDataSource().getTweets(-1, 0);
                            List<String> tags = HashtagExtractor.extractHashtags(tweets);

                            // The tags are read before the cache is cleared, so it ends up holding
                            // only tags from the current tweets. If caching a tag throws, the
                            // exception is printed and the cache keeps whatever was written so far.
                            application.getDataSource().clearHashtags();
                            for (String tag : tags) {
                                application.getDataSource().cacheHashtag(tag);
                            }
                            return tags;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached only after a caught exception, including the
                        // NullPointerException from getDataSource when setApplication was never
                        // called.
                        return null;
                    }

                    @Override
                    protected void a(List list) {
                        // Shown only on success, because the background step returns null when it
                        // fails.
                        if (list != null)
                            SafeUiHelper.showMessage(context, SafeUiHelper.getText(context, R.string.dialog_hashtags_updated), 1);
                    }
                }.d();

            }
        });

        // Cancel dismisses without calling onHashtagChosen, as the Back key does in onKeyDown.
        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}

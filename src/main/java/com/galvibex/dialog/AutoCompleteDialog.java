/*
 * Lets the user type or pick a Twitter screen name and passes it to the subclass through
 * onRecipientChosen. onCreate inflates the layout, attaches a UserSearchAdapter enabled by the
 * autocomplete preference, and wires the done, cancel and refresh buttons. onStart fills the field
 * with the preset query. Refresh toggles an UpdateFollowersTask started via MentionTextHelper. The
 * TaskListener from setupListener swaps the buttons for a progress panel and restores them in its
 * onStart callback. The task field is shared by the button handlers and that listener, and null
 * means no fetch is running.
 */
package com.galvibex.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.MentionTextHelper;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.service.UpdateFollowersTask;
import com.galvibex.net.interaction.TaskListener;
import com.galvibex.ui.adapter.UserSearchAdapter;
import com.lantator.R;

public abstract class AutoCompleteDialog extends android.support.v7.app.l {


    UserSearchAdapter adapter;
    AutoCompleteTextView recipientField;
    ProgressBar progressBar;
    FrameLayout progressLayout;
    TextView progressText;
    TaskListener listener;

    Button doneButton;
    Button cancelButton;

    Button refreshButton;

    Context context;
    
    UpdateFollowersTask task;

    /**
     * This is the starting text for the field. setQuery only has an effect if it is called before
     * onStart.
     */
    String query = "";
    /**
     * Read only in onCreate, so it must be set before the window is created for the refresh button
     * to be hidden.
     */
    boolean refreshHidden = false;

    public abstract void onRecipientChosen(String recipient);


    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Enter reports the current text but leaves the window open, unlike the Done button, and
        // Back dismisses. Any other key returns false without calling the superclass.
        if (keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
            onRecipientChosen(recipientField.getText().toString());
        } else if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            dismiss();
        } else {
            return false;
        }

        return true;
    }

    public AutoCompleteDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void setQuery(String query) {
        // A lone "@" becomes empty so the field starts blank. Any other value, including one that
        // begins with "@", is kept as is.
        if (!query.equals("@"))
            this.query = query;
        else
            this.query = "";
    }

    public void setAdapterEnabled(boolean enabled) {
        // This has no effect before onCreate, because adapter is created there.
        if (adapter != null)
            adapter.setEnabled(enabled);
    }

    @Override
    public void onStart() {
        recipientField.setText(query);
        recipientField.requestFocus();
        try {
            // Puts the cursor after the preset text. Any exception from setSelection is ignored.
            recipientField.setSelection(query.length(), query.length());
        } catch (Exception ex) {
        }

        recipientField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done IME action is consumed. Every other action returns false so
                // default handling applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onRecipientChosen(recipientField.getText().toString());
                    dismiss();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private UberSocialApplication app;

    public void setApplication(UberSocialApplication app) {
        this.app = app;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     
   	 // This replaces any application passed in through setApplication with the singleton instance.
   	 this.app = UberSocialApplication.getInstance();
        this.app.getTwitterApi();
        setContentView(R.layout.dialog_autocomplete);

        // setupListener runs before the views are looked up. This works because the listener
        // touches them only inside its callbacks, which can fire only after a fetch starts.
        setupListener();
        setTitle(context.getText(R.string.dialogtitle_autocomplete));
        recipientField = (AutoCompleteTextView)
                findViewById(R.id.recipient);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressLayout = (FrameLayout) findViewById(R.id.progress_layout);
        progressText = (TextView) findViewById(R.id.progresstext);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final UserSearchAdapter searchAdapter = new UserSearchAdapter(getContext());
        adapter = searchAdapter;

        // When autocomplete is off in preferences, the adapter is disabled, but the field still
        // accepts typing.
        boolean autocompleteEnabled = app.getPreferences().isAutocompleteEnabled();
        searchAdapter.setEnabled(autocompleteEnabled);

        recipientField.setAdapter(searchAdapter);

        recipientField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // A suggestion tap reports that user's screenName rather than the typed text, then
                // dismisses.
                if (searchAdapter != null && searchAdapter.getItem(position) != null) {
                    onRecipientChosen(((User) searchAdapter.getItem(position)).screenName);

                    dismiss();
                }
            }
        });

        doneButton = (Button) findViewById(R.id.buttonDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onRecipientChosen(recipientField.getText().toString());
                dismiss();
            }
        });

        refreshButton = (Button) findViewById(R.id.buttonRefresh);
        // A hidden button gets no listener here. The task listener's onStart may attach one later,
        // but the visibility stays GONE.
        if (refreshHidden)
            refreshButton.setVisibility(View.GONE);
        else
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same button stops a running fetch or starts a new one, and its label
                    // names the action the next tap will perform.
                    if (task != null) {//stop sync task
                    	task.cancel(true);
                        task = null;
                        refreshButton.setText(R.string.refresh_list_of_followers);
                    } else {            //start sync task
                        startFetch();
                        refreshButton.setText(R.string.dialogtitle_autocomplete_stop);
                    }
                }
            });
        cancelButton = (Button) findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void startFetch() {
        TwitterApiPlus api = null;
        if (app != null)
            api = app.getTwitterApi();

        // account is null when the app or its API is unavailable, and the request is still started
        // with that null.
        TwitterAccount account = api != null ? api.getCurrentAccount() : null;
        
        task = MentionTextHelper.startRequest(listener, null, null, account);
    }

    private void setupListener() {
        // These are callbacks from the fetch. Only showMessage, onStart, onProgress and getString2
        // do anything; the rest are empty.
        listener = new TaskListener() {


            @Override
            public void showMessage(int position, String message) {
                // Any message from the task switches the window to the progress panel and disables
                // input until onStart restores it.
                progressLayout.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                recipientField.setEnabled(false);
            }

            @Override
            public void showAlert(int position, int resId, String str) {
            }

            @Override
            public CharSequence getString2(int resId) {
                return context.getText(resId);
            }

            @Override
            public void showResult(int position, String str) {
            }

            @Override
            public void setStatus(int position, String str) {
            }

            @Override
            public void onStop2() {
            }

            @Override
            public void onStart() {
                // This callback undoes showMessage. It restores the buttons and re-enables the
                // field. It also clears task, so the next refresh tap starts a new fetch instead
                // of cancelling.
                progressLayout.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                task = null;
                refreshHidden = false;
                refreshButton.setText(R.string.refresh_list_of_followers);
                // This reinstalls the same start/stop toggle used in onCreate, so the button gets
                // a listener even when refresh was hidden at creation.
                refreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (task != null) {//stop sync task
                            task.cancel(true);
                            task = null;
                            refreshButton.setText(R.string.refresh_list_of_followers);
                        } else {            //start sync task
                            startFetch();
                            refreshButton.setText(R.string.dialogtitle_autocomplete_stop);
                        }
                    }
                });
                recipientField.setEnabled(true);
            }

            @Override
            public void onRetry() {
            }

            @Override
            public void onProgress(int progress) {
                Log.i("AutoCompleteDialog", "Progess " + progress);
                // For example, a progress value of 45 sets the bar's progress to 45 and the label
                // to "45%".
                progressBar.setProgress(progress);
                progressText.setText(progress + "%");
            }

            @Override
            public void hideProgress() {

            }
        };
    }

}

/*
 * Shows one direct-message conversation in a list and, below it, a form for writing and sending a
 * direct message. The thread is keyed by currentUserId and currentUserName, which are set by the
 * constructors, by onAttach, or by the updateContent overloads; showContent then reloads that
 * thread from the local database into the list adapter and clears the unread-message counter.
 * Refresh, send, delete-all and upload run as AsyncTasks that toggle the shared isUpdating flag
 * and the progress bar, and both updateContent() and sendTweet do nothing while that flag is set.
 * A successful send clears the form, stores the message locally and, if the close flag is set,
 * finishes the activity after a delay; uploads append the returned media URL to the message text.
 */
package com.lantator.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.dialog.AutoCompleteDialog;
import com.lantator.dialog.DialogFactory;
import com.lantator.dialog.DirectMessageDialog;
import com.lantator.fragments.base.BaseTimelineFragment;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UIHelper;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.DirectMessage;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.User;
import com.lantator.net.HttpTransport;
import com.lantator.net.NetworkManager;
import com.lantator.net.api.FlurryLogging;
import com.lantator.net.api.image.PhotoProvider;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.net.api.video.YFrogVideo;
import com.lantator.net.legacytasks.ShortenLinks;
import com.lantator.ui.adapter.AutoCompleteFollowersAdapter;
import com.lantator.ui.adapter.MessageAdapter;
import com.lantator.ui.widgets.AccountSpinner;
import com.lantator.ui.widgets.MyEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;

public class SingleDirectMessageFragment extends BaseTimelineFragment {

    private static final String TAG = "SingleDirectMessageFragment";
    /**
     * Raw list holding the messages of the current thread. showContent replaces it and
     * deleteAllDirectMessages iterates it, so it always reflects the thread as last loaded.
     */
    List tweetlists = new ArrayList();
    TextView charsLeftView;
    /**
     * Created in setUpListAdapter. showContent dereferences it, so the adapter must exist before
     * the first showContent call.
     */
    MessageAdapter listadapter;

    protected AccountSpinner accountSpinnerView;
    /**
     * Together with currentUserId this identifies the shown thread. setDirectMessage sets both
     * fields, while the String constructor sets only this name, so the id stays 0 until onAttach
     * finds a stored message for the name.
     */
    String currentUserName;
    long currentUserId;
    AutoCompleteTextView textRecipient;
    MyEditText textMessage;
    /**
     * Set when a recipient suggestion is picked and cleared when the recipient field loses focus
     * with different text. When it is set, sendTweet uses its screen name instead of the typed
     * text.
     */
    User currentUser;
    /**
     * Set through setCloseAfterSendFlag and read by finishActivity after a successful send.
     */
    private boolean closeAfterSend = false;
    /**
     * Chosen anew on each upload. The upload callbacks and onPostExecute read this field instead
     * of a local variable.
     */
    PhotoProvider photoapi;

    /**
     * Item ids for the options menu. onOptionsItemSelected switches on DELETE_ALL_DM and
     * REFRESH_MENU_ID.
     */
    private static final int NEW_TWEET_MENU_ID = 41;
    private static final int REFRESH_MENU_ID = 61;
    private static final int DELETE_ALL_DM = 11;
    private static final int SHOW_DIRECT_SENT = 51;

    /**
     * Created in onCreateView on the main thread, so handleSendDMErrors can post its dialog to the
     * UI from the background send task.
     */
    private Handler handler;

     /**
      * Only the name is known here. onAttach later resolves it to a stored message to obtain the
      * user id.
      */
     public SingleDirectMessageFragment(String currentUser) {
        this.setRetainInstance(false);
        this.currentUserName = currentUser;

    }

     /**
      * Takes the thread's id and title directly from the message, so no lookup is needed in
      * onAttach beyond the name check.
      */
     public SingleDirectMessageFragment(DirectMessage message) {
        this.setRetainInstance(false);
        setDirectMessage(message);

    }

    /**
     * setHasOptionsMenu makes the framework call onCreateOptionsMenu, which adds the delete-all
     * item.
     */
    public SingleDirectMessageFragment() {
        this.setHasOptionsMenu(true);
        this.setRetainInstance(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard using the recipient field's window token. textRecipient is assigned
        // in onCreateView, so this relies on the view having been created.
        InputMethodManager imm = (InputMethodManager)getActivity().getApplication().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textRecipient.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the thread from the database, so messages stored while paused
        // appear.
        showContent();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Resolves a name-only thread to its stored message so currentUserId and the display title
        // get filled in. If no message is found, both keep their previous values.
        if (!TextUtils.isEmpty(currentUserName)) {
            DirectMessage m = twApiPlus.getDirectMessage(currentUserName);
            if (m != null) {
                setDirectMessage(m);
            }
        }
    }


    /**
     * Builds the view: the timeline list plus a message entry form.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class view (the timeline list) is appended as the last child of the inflated
        // entry-form layout, so the list follows the form's own children.
        FrameLayout layout = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_directmessage_fragment, null);
        v.addView(layout);


        charsLeftView = (TextView)v.findViewById(R.id.charsleft);
        textMessage = (MyEditText)v.findViewById(R.id.updateText);

        // The spinner is built in code and later inserted at index 0 of the entry bar. Its
        // listener switches the API wrapper to the chosen account, skipping the switch if the
        // wrapper is not available.
        accountSpinnerView= new AccountSpinner(getActivity());
        accountSpinnerView.setAccountChangeListener(new AccountSpinner.OnAccountChangeListener() {
            @Override
            public void onAccountChanged(TwitterAccount account) {
                if (twApiPlus != null) {
                    TwitterApiWrapper apiWrapper = twApiPlus.getTwitterApi();
                    if (apiWrapper != null) {
                        apiWrapper.setAccount(account);
                    }
                }
            }
        });

        textRecipient = (AutoCompleteTextView)v.findViewById(R.id.recipient);
        // Prefills the recipient when the thread is already known, for example from either
        // argument constructor.
        if (currentUserName != null)
            textRecipient.setText(currentUserName);

        LinearLayout settingsBar = (LinearLayout ) v.findViewById(R.id.tweetentrybox_inner);
        settingsBar.addView(accountSpinnerView,0) ;

        handler = new Handler();

        // The keyboard's send action sends with the spinner's selected account. Returning true
        // consumes the action.
        textMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendTweet(accountSpinnerView.getSelectedAccount());
                    return true;
                }

                return false;
            }

        });
        textMessage.setCharCounterText(charsLeftView);
        // Enter is always consumed, even when send-on-enter is disabled, so it never inserts a
        // line break. onKey sees both the down and the up event of one press; only the down
        // event starts a send.
        textMessage.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                UCLogger.i(TAG,"textMessage " + keyCode);

                if (keyCode == KeyEvent.KEYCODE_ENTER) {

                    if (!prefs.isDisableSendOnEnter() && event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        sendTweet(accountSpinnerView.getSelectedAccount());
                    }
                    return true;
                }

                return false;
            }
        });



        // With autocomplete enabled, the message field's "@" button opens a user-picker dialog
        // whose choice is written into the text.
        if (prefs.isEnableAutocomplete()) {
            textMessage.setATKeyListener(new MyEditText.OnATButtonListener() {
                @Override
                public void buttonPress(String text)
                {
                    AutoCompleteDialog dialog = new AutoCompleteDialog(getActivity()) {

                        @Override
                        public void onUserSelect(String screenName)
                        {
                            // The three branches depend on the text. For example, with text "hi @"
                            // and a chosen "@bob", the first branch appends "bob " to give "hi
                            // @bob ". If the text is just "@", the second branch adds "bob "
                            // through UIHelper. In every other case, "@bob " is inserted at the
                            // cursor.
                            if (textMessage.getText().length() > 1 && textMessage.getText().subSequence(textMessage.getText().length() - 1, textMessage.getText().length()).toString().equals("@")) {
                                textMessage.setText( textMessage.getText() + screenName.replace("@", "") + " ");
                                textMessage.moveCursorToTextEnd();
                            } else if (textMessage.getText().length() != 0 && textMessage.getText().subSequence(textMessage.getText().length() - 1, textMessage.getText().length()).toString().equals("@")) {
                                UIHelper.addTweetText(textMessage, screenName.replace("@", "") + " ");
                            } else {
                                UIHelper.insertTweetText(textMessage, "@"+screenName.replace("@", "") + " ", textMessage.getSelectionStart());
                            }
                        }

                    };
                    dialog.setShowRealName(prefs.isEnableRealNames());
                    // The dialog is seeded only with the last character of the text, and only when
                    // the text is longer than one character.
                    if (textMessage.getText().length()> 1)
                    {
                        dialog.setText(textMessage.getText().subSequence(textMessage.getText().length() - 1, textMessage.getText().length()).toString());
                    }
                    dialog.show();
                }

            });
        }

        // The recipient field gets follower suggestions, and the clicked suggestion is kept as
        // currentUser.
        if (prefs.isEnableAutocomplete()) {
            final AutoCompleteFollowersAdapter  followersAdapter = new AutoCompleteFollowersAdapter (getActivity());
            textRecipient.setAdapter(followersAdapter);
            textRecipient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    currentUser = (User) followersAdapter .getItem(position);
                }
            });
            textRecipient.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // If the user picks "bob" and then edits the field to "bobby", leaving the
                    // field clears currentUser, so the send goes to the typed "bobby".
                    if ((!hasFocus) && (currentUser != null) && (!currentUser.getScreenName().equals(textRecipient.getText().toString()))) {
                        currentUser = null;
                    }
                }
            });
        }


        // The send button uses the same path as the keyboard send action and the Enter key.
        ImageButton button = (ImageButton)v.findViewById(R.id.update);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Send Tweet
                sendTweet(accountSpinnerView.getSelectedAccount());
            }

        });

        ImageButton shortenButton = (ImageButton)v.findViewById(R.id.shorten);
        shortenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), getText(R.string.info_shortening_urls), Toast.LENGTH_LONG).show();
                // Passes the live message field to ShortenLinks along with the configured URL
                // service and credentials. The task runs asynchronously after the toast is shown.
                ShortenLinks.ShortenTweetParams myTask = ShortenLinks.getInstance(getActivity(), prefs.getUrlService(), textMessage, prefs.getBitLyUsername(),prefs.getBitLyPassword(), null );
                ShortenLinks.ShortenLinksTask task = new ShortenLinks.ShortenLinksTask();
                task.execute(myTask);

            }

        });


        return v;
    }


    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Fills the spinner with the accounts once the view hierarchy exists.
        accountSpinnerView.updateAccounts();
    }

    /*
    * load all messages for the given user
    */
    @Override
    protected void showContent() {
        // Loads the thread by currentUserId synchronously on the calling thread. That thread is
        // the UI thread when called from onResume or from an onPostExecute.
        tweetlists = twApiPlus.DBgetDirectMessagesThread(currentUserId);
        listadapter.setTweets(tweetlists);
        resetMessageCounterForCurrentTimeline();
        if (currentUserName != null)
        {
            // Reapplies the recipient name, since a refresh or updateContent may have changed the
            // thread.
            textRecipient.setText(currentUserName);
        }

        hideProgressBar();



    }
    @Override
    protected void resetMessageCounterForCurrentTimeline() {
        super.resetMessageCounterForCurrentTimeline();
        // The stored counter is reset only when an activity is attached and the count is positive.
        // The indicators are refreshed only when the reset reports a change.
        if ((getActivity() != null) && (UberSocialPreferences.getDirectCount(getActivity()) > 0))
        {

            if (prefs.resetDirectMessageCount(getActivity())) {
                checkMessageIndicators();
            }
        }
    }
    @Override
    public void updateContent() {
        // A refresh requested while another task is running is dropped and only logged.
        if (isUpdating) {
            UCLogger.i(TAG, "::updateInbox Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
        }
        else
        {
            AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {


                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    isUpdating = true;
                    showProgressBar();
                }

                @Override
                protected Exception doInBackground(Void... params) {
                    Exception e = null;
                    try {
                        // Fetches direct messages newer than the last check time kept in
                        // preferences. The results are stored and then read back by showContent.
                        twApiPlus.UpdateAllDirectMessages(prefs.getLastDirectMessageCheck(db));
                    } catch (Exception exp) {
                        e = exp;
                        exp.printStackTrace();
                        // broadcastError needs an attached activity. The exception is still
                        // returned so onPostExecute skips the reload.
                        if (getActivity() != null) {
                            NetworkManager.broadcastError(SingleDirectMessageFragment.this, exp,getActivity());
                        }
                    }
                    return e;
                }

                @Override
                protected void onPostExecute(Exception result) {
                    super.onPostExecute(result);
                    isUpdating = false;
                    hideProgressBar();
                    // The list is reloaded only on success. The pull-to-refresh indicator is
                    // completed in every case so it never stays spinning.
                    if (result == null) {
                        showContent();
                    }
                    /** Call #onRefreshComplete when the list has been refreshed. */
                    getPullToRefreshListView().onRefreshComplete();
                }

            };
            task.execute();
        }

    }

    /**
     * Takes the thread's user id and display name from the message.
     * @param message
     */
    private void setDirectMessage(DirectMessage message)
    {
        // The filter user id is the key that showContent uses to load the thread from the
        // database.
        currentUserId =  message.getFilterUserId() ;
        currentUserName = message.getDisplayTitle(false);

    }



    /**
     * Shows the thread of the given message and selects the account to send replies with.
     *
     * @param message
     */
    public void updateContent(DirectMessage message) {
        // Ignored entirely when the fragment is not visible. The thread and account stay unchanged
        // in that case.
        if (isVisible()) {
            setDirectMessage(message);
            if (textRecipient != null)
                textRecipient.setText(currentUserName);
            try {
                // This first tries to select the account whose user id is the sender. If
                // setAccountByUserId reports failure, the account that received the message is
                // used instead, converted from account id to its order id for the spinner.
                if (!twApiPlus.setAccountByUserId((int) message.sender_id)) {
                    // fall back to the account that received the message
                    int order_id = twApiPlus.getAccountOrderIdFromAccountId(twApiPlus.getAccountByUserId(message.account_user_id).getAccountId());
                    if (accountSpinnerView != null) {
                        // The spinner is a view, so its selection is changed through
                        // invokeOnMainThread.
                        invokeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                accountSpinnerView.setSelection(order_id);
                            }
                        });
                    }
                    twApiPlus.setAccountById(order_id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            showContent();
        }
    }


    /**
     * Unlike the DirectMessage overload, this one has no visibility check and does not change the
     * account. If no stored message matches, the previous thread is shown again.
     */
    public void updateContent(String current_user) {
        DirectMessage m = twApiPlus.getDirectMessage(current_user);
        if (m != null) {
            setDirectMessage(m);
        }
        showContent();
    }
    @Override
    protected void setUpListAdapter() {
        // The true flag and the initial list are passed to MessageAdapter. showContent later
        // supplies fresh lists through setTweets.
        listadapter = new MessageAdapter(getActivity(), tweetlists, true);
        setListAdapter(listadapter);
    }

    @Override
    protected void performDPadClickAction(Object object) {
        super.performDPadClickAction(object);
        DirectMessage thread = (DirectMessage)object;

        // A D-pad click and a primary click both open the details dialog for the tapped message.
        showDirectMessageDialog(thread);
    }

    @Override
    protected void performPrimaryClickAction(Object object) {
        super.performPrimaryClickAction(object);
        DirectMessage thread = (DirectMessage)object;
        showDirectMessageDialog(thread);
    }



    //Responsible for dynamically building the context menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Create and add new menu items.
        menu.add(0, DELETE_ALL_DM, 1,getText(R.string.menu_delete_allhreads)).setIcon(R.drawable.icon_trash);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId())
        {
            case DELETE_ALL_DM: {deleteAllDirectMessages();break;}
            case REFRESH_MENU_ID: {updateContent();break;}
            // Unhandled ids go to the base class, and its result is returned.
            default: {result =  super.onOptionsItemSelected(item);}

        }
        return result;
    }

    public void deleteAllDirectMessages()
    {

        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void,Void,Exception>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                isUpdating = true;
                showProgressBar();
            }

            @Override
            protected Exception doInBackground(Void... params) {
                Exception e = null;
                try {
                    // For each message, it is deleted on the server first and then from the local
                    // store. A TwitterException stops the loop, so the messages already processed
                    // stay deleted and the rest remain.
                    for (Iterator<DirectMessage> i = tweetlists.iterator(); i.hasNext(); )
                    {
                        DirectMessage m = i.next();
                        twApiPlus.getTwitterApi().destroyDirectMessage(m.getId());
                        twApiPlus.deleteMessage(m.getId());
                    }
                    // The unread counter is reset only after every message was deleted without a
                    // TwitterException.
                    prefs.resetDirectMessageCount(getActivity());

                } catch (TwitterException exp) {
                    e = exp;
                    exp.printStackTrace();
                }
                return e;
            }

            @Override
            protected void onPostExecute(Exception result) {
                super.onPostExecute(result);
                hideProgressBar();
                isUpdating = false;

                // On failure the list keeps its old contents, since showContent is not called.
                if (result == null)
                {
                    showContent();
                    checkMessageIndicators();
                }

            }


        };
        task.execute();
    }

    /**
     * Shows direct message details in the dialog.
     * @param message
     */
    private void showDirectMessageDialog(DirectMessage message) {
        DirectMessageDialog dmDialog = new DirectMessageDialog(getActivity(), message, uiInteractionListener);
        // The dialog receives the list adapter so it can work with the shown messages.
        dmDialog.setMessagesAdapter(getListAdapter());
        dmDialog.show();
    }

    /**
     * Sends message to twitter.
     *
     */
    public void sendTweet(TwitterAccount acc) {
        // The check counts the whole field. For example, 141 characters show the too-long dialog
        // and nothing is sent, while exactly 140 characters are allowed.
        if (textMessage.getText().toString().length() > 140) {
            DialogFactory.createMsgTooLongDialog(getActivity()).show();
        }
        else {
            // The keyboard is hidden before the busy check, so it closes even when the send is
            // then dropped.
            hideOnScreenKeyboard(textMessage);

            if (isUpdating) {
                UCLogger.i(TAG, "::sendTweet  -Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
            }
            else {
                // Local holder that passes both strings to the task as its single parameter.
                class Message {
                    String recipient;
                    String message;
                };

                final Message m = new Message();
                String s = textRecipient.getText().toString();
                // An empty recipient or an empty message ends here without feedback.
                if (!TextUtils.isEmpty(s)) {
                    m.recipient = textRecipient.getText().toString();
                    if (currentUser != null) {
                        m.recipient = currentUser.screenName;
                    }
                    m.message = textMessage.getText().toString();
                    // Send tweet now
                    if (!TextUtils.isEmpty(m.message)) {
                        UCLogger.i(TAG, "::sendTweet User selected: " + m.recipient);
                        new AsyncTask<Message, Void, Exception>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                showProgressBar();
                                isUpdating = true;
                            }

                            @Override
                            protected Exception  doInBackground(Message... params) {
                                Exception e = null;
                                try {
                                    // The wrapper is switched to the chosen account before
                                    // sending. The returned message is stored locally so
                                    // showContent can display it, and hashtags from the text are
                                    // recorded afterwards.
                                    twApiPlus.getTwitterApi().setAccount(acc);
                                    DirectMessage m = twApiPlus.getTwitterApi().sendMessage(acc, params[0].recipient, params[0].message);
                                    twApiPlus.insertMessage(m, 1);
                                    FlurryLogging.trackEvent("directmessage", "send");
                                    twApiPlus.parseAndInsertHashTags(params[0].message);
                                } catch (Exception exp) {
                                    e = exp;
                                    UCLogger.i(TAG, "::sendTweet DM messag failed reason: " + e.getMessage() + " Exception:  " + e);
                                    exp.printStackTrace();
                                    // Runs on the background thread, which is why
                                    // handleSendDMErrors posts its dialog through the handler.
                                    handleSendDMErrors(e, params[0].recipient);
                                }
                                return e;
                            }

                            @Override
                            protected void onPostExecute(Exception  result) {
                                super.onPostExecute(result);
                                isUpdating = false;
                                hideProgressBar();
                                // Only a successful send clears both fields, shows the toast,
                                // reloads the thread and possibly closes the activity. On failure
                                // the typed text is kept.
                                if (result == null) {
                                    textMessage.setText("");
                                    textRecipient.setText("");
                                    CharSequence text = CrashAvoidanceHelper.getText(SingleDirectMessageFragment.this, R.string.info_direct_sent);
                                    CrashAvoidanceHelper.showToast(getActivity(),text);
                                    showContent();
                                    finishActivity();
                                }

                            }

                        }.execute(m);
                    }
                }
            }
        }
    }

    public void uploadImage(TwitterAccount selected_account, final String photoFilename,  final String caption) {
        // If the selected account is not a Twitter account, the wrapper switches to the default
        // Twitter account from the database. When there is none, an error dialog is shown and
        // nothing is uploaded.
        this.twApiPlus.getTwitterApi().setAccount(selected_account);
        if (!this.twApiPlus.getTwitterApi().getAccount().isTwitter()) {
            UCLogger.i(TAG, "Current account is no twitter account");
            TwitterAccount account = TwitterAccount.getDefaultTwitterAccount(db);
            if (account == null) {
                uiInteractionListener.showErrorDialog(R.string.twitter_account_needed,R.string.twitter_account_needed,null);
                return;
            }
            else {
                UCLogger.i(TAG, "Using existing Twitter Account");
                this.twApiPlus.getTwitterApi().setAccount(account);
            }

        }

         // The filename decides between the video and photo provider. The provider names come from
         // preferences, with defaults when unset.
         if (YFrogVideo.isVideo(photoFilename)) {
             UCLogger.i(TAG, "Video found");
             photoapi = YFrogVideo.getInstance(selected_account, prefs.getStringPref("video_provider", "yfrogvideo"));
          } else {
            UCLogger.i(TAG, "photo provider: " + prefs.getStringPref("image_provider4", "native"));
            photoapi = PhotoProvider.getInstance(selected_account, prefs.getStringPref("image_provider4", "native") , prefs.getImageQuality(getActivity()));
         }
        // The loading bar starts with -1 as its progress and the provider's service name.
        uiInteractionListener.showLoadingBar(-1, photoapi.getServiceName());
        // The listener reports errors by broadcasting them and hiding the modal dialog. On
        // completion it appends " " plus the result string to the message, and it forwards
        // progress to the loading bar.
        final PhotoProvider.OnPhotoUploadListener listener = new PhotoProvider.OnPhotoUploadListener(getActivity()) {

            @Override
            public void onError(String resultString, Exception exp) {
                NetworkManager.broadcastError(SingleDirectMessageFragment.this, exp,getActivity());
                uiInteractionListener.hideModalLoadingDialog();
            }

            @Override
            public void onPhotoUploadComplete(String resultString) {
                textMessage.setText(textMessage.getText() + " " + resultString);
                uiInteractionListener.hideLoadingBar();
            }

            @Override
            public void onProgress(int in) {
                UCLogger.i(TAG, "Upload progress: " + in);
                uiInteractionListener.updateLoadingBarProgress(in);
            }
        };

         // Providers that need the front end are called directly here and report only through the
         // listener. The others run in an AsyncTask whose return value is the media URL.
         if (photoapi.requireFrontendTask()) {
             try {
                 // OAuth accounts pass signature headers from the API wrapper, and all other
                 // accounts pass null.
                 if (selected_account.isOAUTH()) {
                     photoapi.uploadPhoto(selected_account, photoFilename, this.getActivity(), prefs, new Handler(), caption, this.twApiPlus.getTwitterApi().getSignatureHeaders(selected_account),  listener);
                 } else {
                     photoapi.uploadPhoto(selected_account, photoFilename, this.getActivity(), prefs, new Handler(), caption, null, listener);
                 }
             } catch (TwitterException e1) {
                 e1.printStackTrace();
             } catch (IOException e1) {
                 e1.printStackTrace();
             }
        } else {
            // Local holder that bundles the upload arguments into the task's single parameter.
            class PostPhotoData {
                TwitterAccount account;
                String caption;
                String photoFilename;
                PhotoProvider.OnPhotoUploadListener listener;
            }
            PostPhotoData data = new PostPhotoData();
            data.account = selected_account;
            data.caption = caption;
            data.photoFilename = photoFilename;
            data.listener = listener;

            new AsyncTask<PostPhotoData, Void, String> () {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showProgressBar();
                    uiInteractionListener.updateLoadingBarProgress(0);
                }

                @Override
                protected String doInBackground(PostPhotoData... params) {
                    PostPhotoData data = params[0];
                    // Stays null if the upload throws, so onPostExecute then leaves the text
                    // unchanged.
                    String photoUrl = null;
                    try {
                        if (selected_account.isOAUTH()) {
                            Header[] h = twApiPlus.getTwitterApi().getSignatureHeaders(selected_account);
                            photoUrl = photoapi.uploadPhoto(data.account, data.photoFilename, getActivity(), prefs, new Handler(),data.caption,h, data.listener);
                        } else {
                            photoUrl = photoapi.uploadPhoto(data.account, data.photoFilename, getActivity(), prefs, new Handler(),data.caption,null, data.listener);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (getActivity() != null) {
                            NetworkManager.broadcastError(SingleDirectMessageFragment.this, e,getActivity());
                        }
                    }

                    return photoUrl;
                }

                @Override
                protected void onPostExecute(String  result) {
                    super.onPostExecute(result);
                    hideProgressBar();
                    // The attach event is logged with the service name whether or not the upload
                    // returned a URL.
                    FlurryAgent.onEvent("attach", HttpTransport.asMap("service", photoapi.getServiceName()));
                    if (result != null) {
                        // For example, the text "look" and the result URL u become "look u", with
                        // the URL at the end.
                        textMessage.setText(textMessage.getText() + " " + result);
                        CharSequence text = CrashAvoidanceHelper.getText(SingleDirectMessageFragment.this, R.string.photo_uploaded);
                        CrashAvoidanceHelper.showToast(getActivity(),text);
                    }
                }
            }.execute(data);
        }
	}

    @Override
    protected boolean usesTabnameView() {
        // This fragment does not use the tab-name view.
        return false;
    }

    private void finishActivity() {

        // The 3000 ms delay lets the success toast appear before the activity closes. The check
        // inside run covers a fragment detached in the meantime.
        if (closeAfterSend) {
            // allow the toast to be shown before closing the activity
            new Handler().postDelayed( new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null)
                        getActivity().finish();
                }
            }, 3000);

        }

    }

    public void setCloseAfterSendFlag(boolean flag) {
        closeAfterSend = flag;
    }

    private void handleSendDMErrors(Exception e, String recipient) {
        // Only the not-following reason with a network available produces a dialog naming the
        // recipient. Other TwitterException reasons get no message here, and non-Twitter
        // exceptions are broadcast when an activity is attached.
        if (e instanceof TwitterException) {
            if ((NetworkManager.getInstance().isNetworkAvailable()) && (((TwitterException)e).getReason() == TwitterException.DM_NOT_FOLLOWING))
            {
                try {
                    // getString can throw when the fragment is detached, so building the message
                    // is guarded and the dialog is skipped on failure.
                    final String errorMessage = this.getString(R.string.dm_message_cantsend1) + " " + recipient + " " +this.getString(R.string.dm_message_cantsend2);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            showErrorDialog(errorMessage);
                        }
                    });

                }catch (Exception get_string_error) {
                    get_string_error.printStackTrace();
                }

                // Cleared here already on the background thread, ahead of onPostExecute, which
                // clears it again.
                isUpdating = false;
            }
        } else {
            if (getActivity() != null) {
                NetworkManager.broadcastError(SingleDirectMessageFragment.this, e,getActivity());
            }
       }
    }

    public void showErrorDialog(String msg)
    {
        // Without an attached activity the dialog is skipped, because the builder needs a context.
        if (getActivity() != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setMessage(msg);
            dialogBuilder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }
    // opens the message details on a secondary click
    @Override
    protected void performSecondaryClickAction(Object object) {
        // A secondary click opens the same details dialog as a primary click, but through the path
        // that checks for an attached activity.
        DirectMessage thread = (DirectMessage)object;
        openDirectMessageDialog(thread);
    }

    /**
     * Opens the Dialog with the direct message details
     * @param message - message
     */
    protected void openDirectMessageDialog(DirectMessage message) {
        if (getActivity() != null) {
            final DirectMessageDialog dialog = new DirectMessageDialog(getActivity(), message, uiInteractionListener);
            dialog.setMessagesAdapter(getListAdapter());
            dialog.show();
        }
    }

    @Override
    public void onRefresh(boolean isAppending) {
        super.onRefresh(isAppending);
        // A pull-to-refresh triggers a network update, and that update's onPostExecute completes
        // the refresh indicator.
        updateContent();

    }

    /**
     * Finds the first account that has a friendship with the current user and selects it.
     */
    private class ChooseAccountTask extends AsyncTask<String ,Void,Integer> {
        /**
         * Checks the cached accounts in order and returns the account id of the first one whose
         * friendship check with currentUserName is positive. It returns -1 if none matches or if
         * any call throws.
         */
        @Override
        protected Integer doInBackground(String... params) {
            Integer accountId = -1;

            try {
                UberSocialApplication app = (UberSocialApplication)(getActivity()).getApplication();
                Iterator<TwitterAccount> iter = app.getCachedApi().getAccounts().iterator();
                for (; iter.hasNext();) {
                    TwitterAccount account = iter.next();
                    if ( app.getCachedApi().getTwitterApi().isFriendship(account.getUsername(), currentUserName) > 0)
                    {
                        accountId = account.getAccountId();
                        break;
                    }
                }
            } catch (Exception e) {
                UCLogger.e(TAG,"",e);
                accountId = -1;
            }


            return  accountId;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The spinner is changed only for a real match. A result of -1 keeps the current
            // selection.
            if (result > -1)
            {
                accountSpinnerView.setAccountByAccountId(result);

            }
        }
    }


}

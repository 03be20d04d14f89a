/*
 * Shows and composes a single direct-message conversation inside an account-aware streaming list.
 * The conversation is chosen through filterUserId and recipientName, set by a constructor,
 * applyMessage, loadMessage, loadMessageById or setFilterUserId; refreshMessages then reloads it
 * from messageStore into messageAdapter and scrolls to the last row. Incoming messages come from a
 * stream listener created in onCreate and are appended on the main thread, while outgoing ones go
 * through getAccountKey, which sends in the background and appends the returned message. The
 * inherited loaded flag is a busy lock set by the fetch, delete-all and send tasks and checked by
 * updateInbox and getAccountKey. Once the view exists, AccountIdLookupTask picks the account for
 * the conversation and then triggers refreshMessages.
 */
package com.galvibex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.galvibex.UberSocialApplication;
import com.galvibex.dialog.AutoCompleteDialog;
import com.galvibex.dialog.DialogFactory;
import com.galvibex.dialog.DirectMessageDialog;
import com.galvibex.fragments.base.AccountStreamingFragment;
import com.galvibex.helper.AppPreferences;
import com.galvibex.helper.DialogHelper;
import com.galvibex.helper.SafeUiHelper;
import com.galvibex.helper.ThemeUtils;
import com.galvibex.helper.ViewUtils;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.AnalyticsTracker;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.net.api.twitter.streaming.StreamListenerAdapter;
import com.galvibex.net.service.UrlShortener;
import com.galvibex.ui.adapter.DirectMessageAdapter;
import com.galvibex.ui.adapter.UserAutoCompleteAdapter;
import com.galvibex.ui.widgets.AccountSpinner;
import com.galvibex.ui.widgets.MyEditText;
import com.solronex.async.AsyncTask;
import com.solronex.helper.LogHelper;
import com.solronex.net.api.twitter.TwitterException;
import com.lantator.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on inherited members such as messageStore, prefs, app, loaded, swipeLayout, callback,
 * currentUserId, syncCursor and handler2, which this class reads and assigns but does not declare.
 */
public class SingleDirectMessageFragment extends AccountStreamingFragment{

	private static final String TAG = "SingleDirectMessageFragment";

	/**
	 * Created in onCreateView on the main thread; handleSendError runs on the send task's
	 * background thread and posts through it so the error dialog is built on the UI thread.
	 */
	private Handler uiHandler;
	private ImageButton clearButton;
	/**
	 * One instance is created in onCreate, so the add in onCreate and the add and remove in
	 * onServiceBoundHook all refer to the same listener object.
	 */
	private StreamListenerAdapter directMessageListener;
	/**
	 * Set only by applyMessage; AccountIdLookupTask matches its account_user_id against the local
	 * accounts instead of querying the network.
	 */
	DirectMessage lastMessage;
	/**
	 * Raw list shared by the adapter, the stream listener and the send task; refreshMessages
	 * replaces the reference with the stored conversation, and other paths append to whichever
	 * list is current at that moment.
	 */
	List messages = new ArrayList();
	DirectMessageAdapter messageAdapter;
	AutoCompleteTextView recipientView;
	MyEditText messageText;
	/**
	 * Id of the other party; a value of zero or less means no filter, so the stream listener
	 * accepts every sender and refreshMessages loads no history.
	 */
	long filterUserId;
	/**
	 * Shown in the recipient field and in the action-bar title, and passed to the friendship check
	 * when no last message is known.
	 */
	String recipientName;
    /**
     * Set when an autocomplete suggestion is picked; at send time its screen name replaces the
     * typed text, and it is cleared on focus loss if the field no longer matches.
     */
    User selectedRecipient;
    TextView charCounter;
	//the account spinner
	protected AccountSpinner accountSpinner;
    /**
     * Set by onServiceBound; when true, scheduleFinish closes the activity three seconds after a
     * successful send.
     */
    private boolean closeAfterSend = false;
    /**
     * Copied into the message field at the end of onCreateView, so setInitialText only takes
     * effect when called before the view is built.
     */
    private String initialText = "";

	/**
	 * Only this constructor calls setHasOptionsMenu(true); the other two go straight to their own
	 * field setup.
	 */
	public SingleDirectMessageFragment(){
		super();
		setHasOptionsMenu(true);
		setRetainInstance(false);
	}

	/**
	 * Seeds filterUserId, recipientName and lastMessage from an existing message through
	 * applyMessage; a null message leaves them unset.
	 */
	public SingleDirectMessageFragment(DirectMessage lastMessage) {
		super();
		setRetainInstance(false);
		applyMessage(lastMessage);
	}

	/**
	 * Opens the composer for a recipient by name only; filterUserId stays zero, so refreshMessages
	 * shows no history until a filter id is set.
	 */
	public SingleDirectMessageFragment(String recipient) {
		super();
		setRetainInstance(false);
		this.recipientName = recipient;
	}

    @Override
    public void onPause() {
        super.onPause();
        //hide the keyboard if it's visible
        InputMethodManager manager = (InputMethodManager)getActivity().getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(recipientView.getWindowToken(), 0);
    }

    @Override
    public void onResume() {

        // The overridden setVisibility turns a VISIBLE request into GONE when fewer than two
        // accounts are loaded.
        accountSpinner.setVisibility(View.VISIBLE);

        super.onResume();
    }

    /**
     * Returns the text currently typed into the message field.
     */
    public String stopAllStreams() {
        // The returned text is not cleared or changed by this call.
        return messageText.getText().toString();
    }
    public void setInitialText(String initialText) {
        this.initialText = initialText;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created on the main thread, so runnables posted from stream callbacks run there and may
		// touch the list and adapter.
		handler2	= new Handler();
		directMessageListener = new StreamListenerAdapter(){
			@Override
			public void onDirectMessage(TwitterAccount account, final DirectMessage message)
					throws RemoteException {
				super.onDirectMessage(account, message);
			    
				// With no filter every message passes; with filterUserId 42 only messages whose
				// sender_id is 42 go further.
				if(filterUserId <= 0 || filterUserId == message.sender_id){
                    // A user id of -1 on the fragment's account stands for the all-accounts
                    // selection, as the log states, and nothing is shown then.
                    if (SingleDirectMessageFragment.this.account.getUser_id() == -1){
                        LogHelper.logInfo(TAG, "Not notifying anyone because all accounts was selected");
                    }else if (messages == null || messages.size() <= 0
                            || ((DirectMessage)messages.get(0)).getId() != message.getId()){
                        // Reached when the list is empty or its first entry has a different id, so
                        // a repeat of the first entry is dropped before the broadcast.
                        sendTabSwitchBroadcast();
                        // Messages addressed to an account other than the store's current one are
                        // not displayed.
                        if (message.account_user_id != messageStore.getCurrentAccount().getUser_id()){
                            LogHelper.logDebug(TAG,"wrong acount, doing nothing(TODO: should write to db and skip UI)");
                        }else {
                            handler2.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Messages sent by the current account are skipped here; an
                                    // own send is appended by the send task's onPostExecute
                                    // instead.
                                    if (message.sender_id == app.getAccountManager().getCurrentAccount().getUser_id()) {
                                        return;
                                    }

                                    // The list is extended even without a view; the adapter and
                                    // scroll position are only touched while the view exists.
                                    messages.add(message);
                                    if (getView() != null) {


                                        // Measured before the adapter grows, because after
                                        // notifyDataSetChanged the count rises by one and the
                                        // comparison would fail; with 10 rows and row 9 visible it
                                        // is true.
                                        boolean isAtBottom = getListView().getLastVisiblePosition() == getListView().getCount() - 1;

                                        messageAdapter.setMessages(messages);
                                        messageAdapter.notifyDataSetChanged();

                                        //scroll to bottom if in previous position, or setting active
                                        if(isAtBottom || app.getPrefs().isAutoScrollEnabled()){
                                            // Selecting the last index jumps the list to the new
                                            // message.
                                            getListView().setSelection(messages.size() - 1);
                                        }
                                    }
                                }
                            });
                        }
                    }
				}
			}
			@Override
			public void onStreamConnected(TwitterAccount account)
					throws RemoteException {
				super.onStreamConnected(account);
			}
			@Override
			public void onStreamDisconnected(TwitterAccount account)
					throws RemoteException {
				super.onStreamDisconnected(account);
			}
		};
		
		//add stream listener
		try {
			// A registration failure is only printed; the listener is added again in
			// onServiceBoundHook when the service binds.
			addStreamListener(directMessageListener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_directmessage_fragment, container, false);

		charCounter = (TextView) view.findViewById(R.id.charsleft);
		messageText = (MyEditText)view.findViewById(R.id.updateText);

        // Hiding passes straight through, while showing resolves to VISIBLE only with more than
        // one account; with one account setVisibility(VISIBLE) yields GONE.
        accountSpinner = new AccountSpinner(getActivity(), false){
            @Override
            public void setVisibility(int visibility) {
                if(visibility == View.GONE || visibility == View.INVISIBLE){
                    super.setVisibilitySuper(visibility);
                }
                else{
                    super.setVisibilitySuper(accounts != null && accounts.size() > 1 ? View.VISIBLE : View.GONE);
                }
            }
        };
        // On account change the shared API wrapper is pointed at the new account and the
        // conversation reloads; nothing happens if the store or wrapper is null.
        accountSpinner.setAccountChangeListener(new AccountSpinner.AccountChangeListener(){

            @Override
            public void onAccountChanged(TwitterAccount account) {
                if(messageStore != null){
                    TwitterApiWrapper wrapper = messageStore.getApi();
                    if(wrapper != null){
                        wrapper.setAccount(account);

                        refreshMessages();
                    }
                }
            }

        });

        // The bright theme gets the dark spinner background and every other theme the light one.
        if(prefs.getTheme().equals("bright")){
            accountSpinner.setBackgroundResource(R.drawable.sherlock_spinner_bg_holo_dark);
        }
        else{
            accountSpinner.setBackgroundResource(R.drawable.sherlock_spinner_bg_holo_light);

        }
        recipientView = (AutoCompleteTextView) view.findViewById(R.id.recipient);
        if(recipientName != null)
            recipientView.setText(recipientName);

        LinearLayout contentFrame = (LinearLayout) view.findViewById(R.id.content_frame);
        // Inserted at index 0 so the spinner sits above the rest of content_frame.
        contentFrame.addView(accountSpinner,0);

		uiHandler = new Handler();
		
		// Only the IME send action triggers a send, using the account selected in the spinner;
		// other actions return false so the keyboard handles them.
		messageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			//this is for soft keyboards 
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					
					//send the message
					getAccountKey(accountSpinner.getSelectedAccount());
					
					handled = true;
				}
				return handled;
			}
		});

		messageText.setCharCounterText(charCounter);
		// The 10000 limit matches the length check in getAccountKey, which shows a too-long dialog
		// instead of sending.
		messageText.setAllowedLength(10000);


        //check for enter key
        //this is for hardware keyboards (phones, external keyboards and tablets) 
        messageText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                LogHelper.logInfo(TAG, "textMessage "+keyCode );
                boolean handled = false;
                // Enter sends and is consumed only when the newline preference is off.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {

                    if(!prefs.isEnterKeyNewline()) {
                        getAccountKey(accountSpinner.getSelectedAccount());
                        handled = true;
                    }
                }
                return handled;
            }
        });
        if (prefs.isAutoCompleteEnabled()) {
            // Typing "@" opens a user picker whose choice is merged into the message text by the
            // rules below.
            messageText.setATKeyListener(new MyEditText.AtKeyListener() {
                @Override
                public void onAtKey(String character) {
                    AutoCompleteDialog autoCompleteDialog = new AutoCompleteDialog(getActivity()) {
                        @Override
                        public void onRecipientChosen(String user) {
                            // Text longer than one character ending in "@" gets the name without
                            // its own "@" plus a space, for example "hi @" and "@bob" giving "hi
                            // @bob ", then the cursor moves to the end.
                            if (messageText.getText().length() > 1 && messageText.getText().subSequence(messageText.getText().length() - 1, messageText.getText().length()).toString().equals("@")) {
                                messageText.setText(messageText.getText() + user.replace("@", "") + " ");
                                messageText.moveCursorToEnd();
                            } else if (messageText.getText().length() == 0 || !messageText.getText().subSequence(messageText.getText().length() - 1, messageText.getText().length()).toString().equals("@")) {
                                ViewUtils.insertTextAt(messageText, "@" + user.replace("@", "") + " ", messageText.getSelectionStart());
                            } else {
                                // Reached only when the text is exactly "@", so the name is
                                // appended to give, for example, "@bob ".
                                ViewUtils.appendText(messageText, user.replace("@", "") + " ");
                            }
                        }
                    };
					autoCompleteDialog.setAdapterEnabled(prefs.isAutoCompleteAdapterEnabled());

                    // The query is just the last character of the text and is only set when the
                    // text has more than one character.
                    if (messageText.getText().length() > 1)
                        autoCompleteDialog.setQuery(messageText.getText().subSequence(messageText.getText().length() - 1, messageText.getText().length()).toString());
                    autoCompleteDialog.show();
                }
            });
        }

        clearButton = (ImageButton)view.findViewById(R.id.clear);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                messageText.setText("");
            }
        });
        messageText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Because this watcher is added before initialText is applied, the clear button is
                // shown when the field starts with text.
                if(s.length() == 0){
                    clearButton.setVisibility(View.GONE);
                }
                else{
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // adding autocomplete listener to recipient -if setting enabled
        if (prefs.isAutoCompleteEnabled()) {
            // Recipient suggestions exist only with the preference on; otherwise selectedRecipient
            // stays null and the typed text is sent as is.
            final UserAutoCompleteAdapter userAdapter = new UserAutoCompleteAdapter(getActivity());
            recipientView.setAdapter(userAdapter);
            recipientView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedRecipient = (User) userAdapter.getItem(position);
                }
            });
            recipientView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        // Editing the recipient after picking a suggestion drops the pick, so the
                        // typed text wins at send time.
                        if (selectedRecipient != null && !selectedRecipient.getScreenName().equals(recipientView.getText().toString())) {
                            selectedRecipient = null;
                        }
                    }
                }
            });
        }

        //send button
		ImageButton updateButton = (ImageButton)view.findViewById(R.id.update);
		updateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends with whichever account is selected in the spinner at click time.
				getAccountKey(accountSpinner.getSelectedAccount());
			}
		});
		Drawable drawable = updateButton.getDrawable();
		// Tints the send icon with the theme's iconTintColor attribute.
		DrawableCompat.setTint(drawable, ThemeUtils.resolveThemeData(getActivity().getTheme(), R.attr.iconTintColor));
		
		//shorten button
		ImageButton shortenButton = (ImageButton)view.findViewById(R.id.shorten);
		shortenButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                Toast.makeText(getActivity(), getText(R.string.info_shortening_urls), Toast.LENGTH_LONG).show();

                // The request is built from the message field and handed to an asynchronous task;
                // the toast only announces that shortening has started.
                final UrlShortener.ShortenRequest request = UrlShortener.createRequest(getActivity(), prefs.getUrlShortenerService(), messageText, null);
                    UrlShortener.ShortenTask shortenTask = new UrlShortener.ShortenTask();

                    shortenTask.execute(request);
			}
		});
		//add in the initial text
		if(!TextUtils.isEmpty(initialText)) 
			messageText.setText(initialText);

        // The returned root is a LinearLayout, as the cast at the top requires of the layout.
        return view;
	}

    @Override
    protected void applyDividerSetting() {
        super.applyDividerSetting();

        // Dividers are removed after the base setting is applied, so this fragment always shows
        // none.
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
    }


    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Pulling from the bottom edge starts a refresh.
        swipeLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
        // Accounts are loaded before AccountIdLookupTask runs, whose onPostExecute selects one in
        // the spinner and refreshes the list.
        accountSpinner.loadAccounts();
        // look up the account this conversation belongs to and select it
        new AccountIdLookupTask().execute();


		// Stacking from the bottom anchors a short conversation to the bottom edge, next to the
		// composer.
		getListView().setStackFromBottom(true);
		getListView().setEmptyView(null);
		
		initListView();

        AppCompatActivity appCompatActivity = (AppCompatActivity)getActivity();
        // The title is formatted with recipientName as it stands when the view is created.
        appCompatActivity.getSupportActionBar().setTitle(getResources().getString(R.string.dm_composer_title, recipientName));
    }

	@Override
	protected void refreshMessages() {		

		// Without a filter id the history is left as is, and only the recipient field and progress
		// indicator are updated.
		if(filterUserId > 0){
			messages = messageStore.getConversation(filterUserId, messageStore.getCurrentAccount().getUser_id());
			
			// The adapter is created lazily by loadContent on the first refresh; later refreshes
			// only update its current user id.
			if(messageAdapter == null)
				loadContent();
			else
				messageAdapter.setCurrentUserId(messageStore.getCurrentAccount().getUser_id());
			
			messageAdapter.setMessages(messages);
			
			onVisibleDelayed();
			
			// Scrolls to the newest message only while the view exists.
			if(getView() != null)
				getListView().setSelection(messages.size() - 1);
		}
        if (recipientName != null)
            recipientView.setText(recipientName);
        // Runs on every refresh, so progress started by a lookup or fetch is always hidden here.
        hideProgress();
    }


    // clears the direct message tab counter when it is above zero
    @Override
    protected void onVisibleDelayed() {
        super.onVisibleDelayed();
        // The broadcast is sent only when the stored counter is positive and clearing it reports
        // success.
        if (getActivity() != null && AppPreferences.getDirectMessageCounter(getActivity()) > 0
                && prefs.clearDirectMessageCounter(getActivity())) {
            sendTabSwitchBroadcast();
        }
    }



    @Override
	public void updateInbox() {

        // Returns at once while another task holds the loaded lock, so overlapping fetches are
        // dropped rather than queued.
        if (loaded) {
            LogHelper.logInfo("SingleDirectMessageFragment", "::updateInbox Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
            return;
        }

		new AsyncTask<Void, Void, Exception>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The lock is taken before the background work starts, so a second call made
                // during the fetch returns early.
                loaded = true;
                // when not loaded and none were loaded, use visibility on the listview
                if (messageAdapter != null && messageAdapter.getCount() == 0){
                    showProgress();
                }
            }

            @Override
			protected Exception doInBackground(Void... arg0) {
				try{
					// The fetch size comes from preferences and depends on syncCursor.
					messageStore.fetchDirectMessages(prefs.getFetchCount(syncCursor));
				}
				catch(Exception e){
					e.printStackTrace();
					if(getActivity() != null){
						// The error is reported only while the fragment is attached; the exception
						// is also returned to onPostExecute.
						NetworkManager.sendNetworkError(SingleDirectMessageFragment.this, e, getActivity());
					}
					return e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Exception e) {
				super.onPostExecute(e);
                // The lock is released whether the fetch succeeded or failed.
                loaded = false;
                hideProgress();
				messageStore.isOwnAccount(accountSpinner.getSelectedAccount().getUser_id());
                // The list reloads only after a successful fetch, while notifyReloadFinished runs
                // in both cases.
                if (e==null) {
                    refreshMessages();
                }
                notifyReloadFinished();
			};

		}.execute();

	}
	
	/**
	 * Only stores the id; refreshMessages must run afterwards for the list to change.
	 */
	public void setFilterUserId(long filterUserId){
		this.filterUserId = filterUserId;
	}

	
	/**
	 * A null message is ignored and leaves every field unchanged.
	 */
	private void applyMessage(DirectMessage msg){
		if(msg != null){
			filterUserId = msg.getFilterUserId();
			recipientName = msg.getDisplayTitle(false);
			lastMessage = msg;
		}
	}
	
	/**
	 * load a new message and refresh the adapter
	 */
	public void loadMessage(DirectMessage msg)
	{
		// A message passed in while the fragment is not visible is ignored completely, with no
		// refresh.
		if (isVisible())
		{


			applyMessage(msg);
			
			if(recipientView != null)
				recipientView.setText(recipientName);
			
			//if this exists in another of our accounts then swap to that account
			try {
				// When the sender is not one of the own accounts, the account that received the
				// message is selected: the spinner change is posted to the UI thread and the store
				// switches at once.
				if(msg != null && !messageStore.isOwnAccount(msg.sender_id )){
					//get the account
					final int accountIndex = messageStore.getAccountIndex(messageStore.getAccountByUserId(msg.account_user_id).getAccountId());
					if(accountSpinner != null){

						postToUi(new Runnable() {
							
							@Override
							public void run() {
								accountSpinner.setSelection(accountIndex);	
							}
						});
					}
					
					messageStore.selectAccount(accountIndex);
				}
				else if(recipientName != null && recipientName.length() > 0){
				}
			} catch (Exception e) {
				
				// Any failure while finding or switching the account is printed, and the refresh
				// below still runs.
				e.printStackTrace();
			}
			
			refreshMessages();
		}
	}
	
	/**
	 * load a new message by its id
	 * @param id the message id
	 */
	public void loadMessageById(String id)
	{
		// Unlike loadMessage there is no visibility check and no account switch, and the list
		// refreshes even when no message has this id.
		DirectMessage msg = messageStore.getDirectMessage(id);
		
		if(msg != null)
			applyMessage(msg);

		refreshMessages();
		
	}
	
	@Override
	protected void loadContent() {
		// The adapter wraps the current messages list, and currentUserId decides which entries
		// count as own.
		messageAdapter = new DirectMessageAdapter(getActivity(), messages, true);
		messageAdapter.setCurrentUserId(currentUserId);
		setPullUpEnabled2(false);
		setListAdapter(messageAdapter);
	}
	
	@Override
	protected void handleKeyPress(Object o) {
		super.handleKeyPress(o);
		// A key press on a row opens the message dialog for that message.
		showMessageDialog((DirectMessage)o);
	}
	
	@Override
	protected void handleItemClick(Object msg){
		super.handleItemClick(msg);
		// A click opens the same dialog as a key press.
		showMessageDialog((DirectMessage)msg);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if(menu != null && isAdded()){
            // Item id 11 is the one handled in onOptionsItemSelected to confirm and delete the
            // conversation.
            menu.add(0, 11, 1, (getText(R.string.menu_delete_allhreads))).setIcon(R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// Deletion runs only after the user confirms in the dialog.
			case 11: {

                // Construct an AlertDialog.Builder.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Set the message to display.
                builder.setTitle(R.string.dm_delete_confirmation_title);
                builder.setMessage(R.string.dm_delete_confirmation_text);

                // Set nagative button to cancel this dialog activity.
                builder.setNegativeButton(R.string.general_cancel, null);

                // Set positive button to delete all threads
                builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAllThreads();
                    }
                });

                // Create the AlertDialog object and show it.
                builder.create().show();

                return true;
            }
            // Id 61 starts a fetch, subject to updateInbox's busy lock.
            case 61:{
                updateInbox();

                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
		}
	}

    public void deleteAllThreads() {

        // A snapshot is taken so that list changes on the main thread during the loop do not
        // affect which messages are deleted.
        final List<DirectMessage> toDelete = new ArrayList<DirectMessage>((List<DirectMessage>) messages);
        new AsyncTask<Void, Void, Exception>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Takes the loaded lock, which makes updateInbox and getAccountKey return early
                // until onPostExecute releases it.
                loaded = true;
                showProgress();
            }

            @Override
            protected Exception doInBackground(Void... arg0) {
                //delete every message remotely and from the database
                try {


                    // Each message is destroyed remotely before its local copy is removed; only
                    // TwitterException is caught, and then the loop stops, earlier deletions stay
                    // done and the counter is not cleared.
                    for (DirectMessage directMessage : toDelete){
                        messageStore.getApi().destroyDirectMessage(directMessage.getId());
                        messageStore.deleteDirectMessage(Long.valueOf(directMessage.getId()));
                    }
                    // Zero Tab Counter whenever we delete all messages
                    prefs.clearDirectMessageCounter(getActivity());
                } catch (TwitterException e) {
                    e.printStackTrace();
                    return e;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Exception e) {
                super.onPostExecute(e);

                hideProgress();
                loaded = false;
                // On failure neither the refresh nor the broadcast runs.
                if(e == null){
                    refreshMessages();
                    sendTabSwitchBroadcast();
                }

            }

        }.execute();
    }

	
	private void showMessageDialog(DirectMessage tweet){
		// The dialog gets the list adapter and the shared callback.
		messageDialog = new DirectMessageDialog(getActivity(), currentUserId, tweet, callback);
		messageDialog.setAdapter(getListAdapter());
		messageDialog.show();
	}
	
	//attempts to send the reply to the server
	public void getAccountKey(final TwitterAccount account)
	{

        // Carries the recipient and text captured on the UI thread into the background task.
        class MessageDraft{
            String recipient, text;
        }

		// Text over 10000 characters, for example 10001, only shows the too-long dialog.
		if(messageText.getText().toString().length() > 10000)
		{
				DialogFactory.tooLongDialog(getActivity()).show();
		}
		else {
			setupListener(messageText);
			
			//check to see if we are still updating
			if(loaded)//loaded means loading something, so this is a lock on writing requests
			{
				// The lock set by a running fetch, delete or send makes this call return without
				// sending.
				LogHelper.logInfo("SingleDirectMessageFragment", "::sendTweet  -Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
				return;//bail
			}


            final MessageDraft draft = new MessageDraft();
			
			//get the recipient
			if(!TextUtils.isEmpty(recipientView.getText().toString())) {
                draft.recipient = recipientView.getText().toString();

                // A picked suggestion's screen name replaces the typed recipient.
                if(selectedRecipient != null)
                    draft.recipient = selectedRecipient.screenName;
            }
			else{
                // An empty recipient field ends the call silently.
                return;
			}
			
			//get the message
			draft.text = messageText.getText().toString();
			
			//if its blank do nothing
			if(TextUtils.isEmpty(draft.text)) {
				return;
			}
			
			
			//prepare for sending
		        LogHelper.logInfo("SingleDirectMessageFragment", "::sendTweet User selected: " + draft.recipient);
			new AsyncTask<MessageDraft, Void, Object>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					//hourglass
					showProgress();
					// The lock is held until onPostExecute, so further sends return early
					// meanwhile.
					loaded = true;
				}
				
				@Override
				protected Object doInBackground(MessageDraft... drafts) {

					Object result;

					try {
						// The API is switched to the chosen account before sending.
						messageStore.getApi().setAccount(account);
						DirectMessage newMessage = messageStore.getApi().sendDirectMessage(account, drafts[0].recipient, drafts[0].text);
						result = newMessage;
						// The saved copy is tagged with the store's current account id, not with
						// the id of the account argument.
						newMessage.account_user_id = messageStore.getCurrentAccount().getUser_id();
						messageStore.saveDirectMessage(newMessage, 1);
						AnalyticsTracker.trackEvent("directmessage","send");
						// Reads the message field again at this point in the background.
						messageStore.onMessageSent(messageText.getText().toString());
					} catch (Exception e) {
						result = e;
			               LogHelper.logInfo("SingleDirectMessageFragment", "::sendTweet DM messag failed reason: " + e.getMessage() +
			               	       " Exception:  "+  result);
						e.printStackTrace();
						// Runs on the background thread; the returned exception makes
						// onPostExecute skip the success steps.
						handleSendError(e, drafts[0].recipient);
					}
					return result;
				}
				
				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					//turn off hourglass
					loaded = false;
					
					hideProgress();
					// Only a returned DirectMessage counts as success: the field is cleared, a
					// toast shown, the message appended and the list scrolled to it.
					if (result != null && result instanceof DirectMessage) {
						messageText.setText("");
						final CharSequence infoText = SafeUiHelper.getStringSafely(SingleDirectMessageFragment.this, R.string.info_direct_sent);
						SafeUiHelper.showToastSafely(getActivity(), infoText);
						messages.add((DirectMessage)result);
						messageAdapter.setMessages(messages);
						messageAdapter.notifyDataSetChanged();

						if(getView() != null){
							getListView().setSelection(messageAdapter.getCount() - 1);
						}
                        // Closes the activity later only when closeAfterSend is set.
                        scheduleFinish();
					}

				}
			}.execute(draft);
		}
    }

    // if requested, finish the activity three seconds after a message was sent
    private void scheduleFinish() {
        if(closeAfterSend){
            // Created in onPostExecute on the main thread and fired after 3000 ms; the finish is
            // skipped if the fragment has been detached by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(getActivity() != null){
                        getActivity().finish();
                    }
                }
            }, 3000);
        }
    }

    public void onServiceBound(boolean autoClose) {
        // Only stores the flag; it affects sends completed afterwards.
        closeAfterSend = autoClose;
    }

	//shows an error dialog if the recipient can't receive the message
	private void handleSendError(Exception e, final String recipient) {
		// Only a TwitterException with error code 14 while connected shows a dialog; other
		// TwitterExceptions get no message here, and every other exception goes to
		// sendNetworkError while attached.
		if(e instanceof TwitterException){
            if(NetworkManager.getInstance().isConnected()) {
                if ((((TwitterException) e).getErrorCode()) == 14) {
                    try {

                        // getString throws when the fragment is no longer attached, which the
                        // surrounding catch absorbs.
                        final String errorText = getString(R.string.dm_message_cantsend1) + " " + recipient + " " + getString(R.string.dm_message_cantsend2);
                        // use handler to update the UI thread
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(errorText);
                            }
                        });

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    // The lock is also released by the send task's onPostExecute.
                    loaded = false;
                }
            }
        }
		else{
            if (getActivity() != null){
                NetworkManager.sendNetworkError(SingleDirectMessageFragment.this, e, getActivity());
            }
        }
	}
	
	public void showErrorDialog(String message) {
        // Nothing is shown once the fragment is detached.
        if(getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
            });
            //Setup the icon
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.create().show();
        }
	}

    private DirectMessageDialog messageDialog;

    @Override
    protected void handleItemLongClick(Object item) {
        // A long press opens the same dialog as a click, but only while attached.
        showMessageDialogIfAttached((DirectMessage)item);

    }

    protected void showMessageDialogIfAttached(DirectMessage tweet){
        if(getActivity() != null){
            messageDialog = new DirectMessageDialog(getActivity(), currentUserId, tweet, callback);
            messageDialog.setAdapter(getListAdapter());
            messageDialog.show();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1112: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    if(messageDialog != null && messageDialog.isShowing()){
                        messageDialog.downloadMedia();
                    }
                } else {
                    DialogHelper.showMessageDialog(getActivity(), R.string.warning_sdcard_save);
                }
            }
            break;

            default:
                // Other request codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisibleToUser) {
        super.onVisibilityChanged(isVisibleToUser);

        // A fetch starts when the fragment becomes visible to the user.
        if (isVisibleToUser){
            // Becoming visible starts a fetch, which returns early if another task holds the
            // loaded lock.
            updateInbox();
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
   	protected void onServiceBoundHook(boolean bound) throws RemoteException {
   		super.onServiceBoundHook(bound);
   
   
   		//register the stream listener only while bound
   		 if (bound) {
   			 // The listener is added while the service is bound and removed when it is unbound.
   			 addStreamListener(directMessageListener);
   	     } else {
   	    	 removeStreamListener(directMessageListener);
   	     }
   
   	}

    @Override
    public void onDetach() {
        super.onDetach();


    }


    /**
     * Resolves the account id to select for this conversation.
     */
    private class AccountIdLookupTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            try {
                // if we know last message, use it to detect account it was sent to
                UberSocialApplication app = (UberSocialApplication) getActivity().getApplication();
                // With a known last message only a local match is tried; if no account matches,
                // the result is -1 without a network check.
                if(lastMessage != null)
                    for (TwitterAccount twitterAccount: app.getAccountManager().getAccounts()) {
                        if (lastMessage.account_user_id == twitterAccount.getUser_id()) {
                            return twitterAccount.getAccountId();
                        }
                    }
                // else try to guess it by checking with twitter
                else
                    for (TwitterAccount twitterAccount: app.getAccountManager().getAccounts()) {
                            // The first account whose friendship check with recipientName returns
                            // a positive value is chosen; for example, if only the second account
                            // returns 1, its id is returned.
                            if(app.getAccountManager().getApi().checkFriendship(twitterAccount.getUsername(), recipientName) > 0)
                                return twitterAccount.getAccountId();
                    }
            } catch (Exception e) {
                // Any failure is logged and the lookup falls through to -1.
                LogHelper.logErrorWithThrowable(TAG, "", e);
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer accountId) {
            // -1 leaves the spinner unchanged, and the conversation refreshes in either case.
            if (accountId > -1) {
                accountSpinner.setAccountByAccountId(accountId);
            }
            refreshMessages();
        }
    }
}

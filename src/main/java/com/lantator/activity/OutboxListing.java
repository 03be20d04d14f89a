/*
 * Lists the queued outbox entries and lets the user delete one at a time. updateAccountListing
 * swaps the shared tweets field for a fresh database listing and notifies the adapter, which reads
 * that field on every call. It runs in onCreate, onStart and onResume, so the list reloads
 * whenever the screen comes back. Tapping a row opens a dialog whose delete button removes the
 * entry by id on a background thread. The toast, the list reload and the spinner reset are then
 * posted back through mHandler to the UI thread.
 */
package com.lantator.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lantator.R;
import com.lantator.GalvibexClient;
import com.lantator.helper.CrashAvoidanceHelper;
import com.lantator.helper.ThemeHelper;
import com.lantator.model.OutboxItem;
import com.lantator.model.twitter.TwitterAccount;

import java.util.ArrayList;

public class OutboxListing extends UberSocialBaseListActivity {


    /**
     * Must exist before the first updateAccountListing call, because that call notifies it.
     */
    OutboxListAdapter listAdapter;
    /**
     * Backing data for the adapter. Each refresh replaces the whole list rather than editing it,
     * so getCount and getView always see one consistent snapshot.
     */
    ArrayList<OutboxItem> tweets = new ArrayList<OutboxItem>();
    static final String TAG = "TwidroydOutbox";
    protected LayoutInflater mInflater;


    private static final int MENU_FORCE_SENDING = 2;
    private static final int MENU_DELETE_ALL = 3;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.main_outbox);

        ThemeHelper.ActionBarStyling(application, this, R.string.menu_outboxlisting, getSupportActionBar(), true);

        final TextView empty_list = (TextView) findViewById(R.id.empty);
        empty_list.setText(R.string.info_no_pending_requests);
        // The list shows this text instead of rows whenever the adapter count is zero.
        getListView().setEmptyView(empty_list);

        // The order matters: updateAccountListing calls listAdapter.notifyDataSetChanged, so the
        // adapter has to be built first, and the list is attached only after the data is loaded.
        listAdapter = new OutboxListAdapter(this);
        updateAccountListing();
        setListAdapter(listAdapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // id is the value from getItemId, which is the OutboxItem id, so the dialog
                // deletes by id even if the list has shifted.
                DirectMessageDialog dialog = new DirectMessageDialog(OutboxListing.this, id);
                dialog.show();

            }
        });

        // Used by the adapter's getView to inflate each row.
        mInflater = LayoutInflater.from(this);

        // Spinner
        activitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
        activityText = (TextView) findViewById(R.id.progresstext);

    }



    /**
     * Empty on purpose: this screen's contents come only from updateAccountListing.
     */
    @Override
    protected void showTweets(boolean showAll) {

    }

    /**
     * Reloads the outbox from the cached API's database, redraws the list and then refreshes the
     * inherited message indicators. It touches the adapter, so it must run on the UI thread; the
     * delete path posts it through mHandler for that reason.
     */
    public void updateAccountListing() {
        tweets = application.getCachedApi().DBgetOutboxListing();
        listAdapter.notifyDataSetChanged();
        checkMessageIndicators();
    }

    /**
     * Results from started activities are ignored here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onResume() {

        super.onResume();

        // onStart is always followed by onResume, so a fresh start loads the list twice. Each load
        // replaces the data fully, so the result is the same.
        updateAccountListing();

    }

    @Override
    public void onStart() {
        super.onStart();
        updateAccountListing();
    }

    public void onNewThemeLoadedDuringRuntime() {

    }

    /**
     * Row taps are handled by the listener set in onCreate; this override does nothing.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {

    }

    /**
     * Groups the child views of one row as getView looks them up.
     */
    static class ViewHolder {
        TextView text;
        TextView sender;
        TextView source;
        View seperator;
        ImageView icon;
        ImageView retweet;
        ImageView dot;

    }

    /**
     * Reads the outer tweets field on each call. Reassigning that field and then calling
     * notifyDataSetChanged is enough to show new data.
     */
    private class OutboxListAdapter extends BaseAdapter {

        /**
         * Both fields are overwritten on each getView call, so they only ever refer to the row
         * built last.
         */
        protected ViewHolder holder;
        OutboxItem currentItem;

        public OutboxListAdapter(Context context) {
            super();
        }

        @Override
        public int getCount() {

            return tweets.size();
        }

        @Override
        public Object getItem(int position) {
            return tweets.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The OutboxItem's own id, not its position. onItemClick receives this value and hands
            // it to DirectMessageDialog.
            return tweets.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = mInflater.inflate(R.layout.list_item_tweet_textonly, null);
            currentItem = (OutboxItem) getItem(position);
            holder = new ViewHolder();

            holder.text = (TextView) view.findViewById(R.id.text);
            holder.seperator = view.findViewById(R.id.sep);
            // The font size from preferences is applied in dip units, so it scales with screen
            // density.
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, application.getPrefs().getFontSize());

            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.sender = (TextView) view.findViewById(R.id.sender);
            holder.source = (TextView) view.findViewById(R.id.source);

            // Resolves the item's account_id to the account so the row can show its username.
            TwitterAccount ac = application.getCachedApi().getAccountsByAccountId(currentItem.account_id);

            holder.sender.setText(ac.getUsername());
            // messagetype 1 gives "• Directmessage to " plus the recipient, 0 gives "• Tweet", and
            // any other value gives "• Reply". For example, messagetype 2 shows "• Reply".
            holder.source.setText("•" + " " + (currentItem.messagetype == 1 ? "Directmessage to " + currentItem.recipient : currentItem.messagetype == 0 ? "Tweet"
                    : "Reply"));
            holder.text.setText(currentItem.message);

            return view;
        }

    }

    /**
     * Hands off to setReply and then closes this screen.
     */
    public void toggleTweetbox() {
        setReply();
        finish();

    }

    /**
     * Starts GalvibexClient with a plain intent that carries no extras, then closes the outbox.
     */
    public void setReply() {

        // Pass Intent back to main activity to invoke the Tweetbox

        Intent intent = new Intent(OutboxListing.this, GalvibexClient.class);
        startActivity(intent);
        finish();

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

                        
        case DIALOG_ERROR:

            dialog = new AlertDialog.Builder(OutboxListing.this).setIcon(R.drawable.appicon_ut).setMessage("Connection failed").setTitle("Twidroyd")
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            }).create();

            break;

        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Options dialog for one outbox entry. It keeps the entry id taken from the tapped row and
     * deletes by that id.
     */
    public class DirectMessageDialog extends Dialog {

        Context ctx;
        long id;

        public DirectMessageDialog(Context context, long id) {
            super(context);

            ctx = context;
            this.id = id;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.dialog_outbox);
            setTitle(getTxt(R.string.dialogtitle_outbox_options));
        }

        @Override
        public void onStart() {
            // The button is wired in onStart because the layout is set in onCreate, which Dialog
            // runs first.
            Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
            buttonDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The spinner is shown before the thread starts. Both outcomes of the thread
                    // post showSpinner(false).
                    showSpinner(true);
                    try {

                        // The delete runs off the UI thread. Every UI change afterwards is posted
                        // through mHandler, because views may only be changed on the main thread.
                        Thread dialogRunner = new Thread(new Runnable() {

                            public void run() {
                                try {

                                    application.getCachedApi().deleteOutboxMessage(id); // Delete the message from position

                                    // On success the activity shows a toast, reloads the list and
                                    // hides the spinner.
                                    mHandler.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            Toast.makeText(OutboxListing.this, getTxt(R.string.info_message_deleted), Toast.LENGTH_LONG).show();
                                            updateAccountListing();
                                            showSpinner(false);
                                        }

                                    });

                                } catch (Exception e) {
                                    // On failure only the spinner is hidden, and no message is
                                    // shown.
                                    mHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            showSpinner(false);

                                        }

                                    });

                                }

                            }
                        });

                        dialogRunner.start();

                    } catch (Exception e) {

                        // This outer catch covers only errors in creating or starting the thread.
                        // It shows DIALOG_ERROR, whose OK button finishes the activity.
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                CrashAvoidanceHelper.showDialog(OutboxListing.this, DIALOG_ERROR);

                            }

                        });

                    }

                    // Dismisses right after the thread starts, so the dialog closes before the
                    // delete completes. The results appear on the activity itself.
                    dismiss();

                }

            });

        }

    }

}

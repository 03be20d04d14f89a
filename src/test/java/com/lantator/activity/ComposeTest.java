package com.lantator.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantator.AppTestRunner;
import com.lantator.GalvibexClient;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.helper.ActivityHelper;
import com.lantator.helper.UIHelper;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.legacytasks.GTalkPush;
import com.lantator.net.oauth.RequestTokenActivity;
import com.lantator.net.oauth.SignInTest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.SmtpService;
import standin.StandInServer;
import standin.TwitterData;

/** Composing and posting a tweet through SendTweet against the stand-in services. */
@RunWith(AppTestRunner.class)
public class ComposeTest {

    private static SendTweet newTweet(GalvibexClient main) {
        shadowOf(main).clickMenuItem(R.string.menu_new_tweet);
        return Robolectric.buildActivity(SendTweet.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Picks the first suggestion of an autocomplete dialog after refreshing its list and typing. */
    private static void pick(Dialog d, String typed) throws Exception {
        d.findViewById(R.id.buttonRefresh).performClick();
        SignedIn.settle();
        AutoCompleteTextView field = (AutoCompleteTextView) d.findViewById(R.id.recipient);
        field.setText(typed);
        SignedIn.settle(() -> field.getAdapter().getCount() > 0);
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    private static TwitterData.Status last() {
        List<TwitterData.Status> all = StandInServer.twitter().statuses();
        return all.get(all.size() - 1);
    }

    /** New tweet from the action bar, kept as a draft for the other account on Back and opened again; then a user
     *  and a hashtag from autocomplete, a symbol and a link shortened by bit.ly: posted from that account, mailed
     *  through SMTP and set as the GTalk status. */
    @Test
    public void draftForOtherAccountWithAutocompleteSymbolShortLinkAndCrossPosts() throws Exception {
        SignedIn.testUser();
        SignInTest.browse(Robolectric.buildActivity(RequestTokenActivity.class).setup().get(), "alice", "alicepass", true);
        RuntimeEnvironment.getApplication().onCreate();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("email_tweet", true).putString("smtp_server", SmtpService.HOST)
                .putString("smtp_port", String.valueOf(SmtpService.PORT)).putString("smtp_user", SmtpService.USER)
                .putString("smtp_password", SmtpService.PASSWORD).putString("smtp_recipient", "me@mail.example")
                .putBoolean("update_gtalk", true).putString("urlshortener_provider", "bit.ly")
                .putString("bitly.login", "bitlyuser").putString("bitly.apikey", "bitlykey").commit();
        GalvibexClient main = SignedIn.mainScreen();
        SendTweet draft = newTweet(main);
        draft.mAccountSpinnerView.setSelection(1);
        ((EditText) draft.findViewById(R.id.tweettext)).setText("Lunch with ");
        draft.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(draft.isFinishing());

        SendTweet send = newTweet(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("alice", send.mAccountSpinnerView.getSelectedAccount().getUsername());
        EditText text = (EditText) send.findViewById(R.id.tweettext);
        assertEquals("Lunch with ", text.getText().toString());
        text.append("@");
        pick(ShadowDialog.getLatestDialog(), "bo");
        text.append("#");
        pick(ShadowDialog.getLatestDialog(), "#pho");
        shadowOf(send).clickMenuItem(5);
        GridView symbols = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView1);
        symbols.getAdapter().getView(0, null, symbols).findViewById(R.id.button).performClick();
        String link = "http://example.com/2013/06/a-rather-long-article-about-the-best-lunch-places";
        text.append(" " + link);
        assertEquals("Lunch with @bob #photography \u2665 " + link, text.getText().toString());

        shadowOf(send).clickMenuItem(3);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.settle(() -> SmtpService.get().messages.size() > 0);

        TwitterData.Status tweet = last();
        assertTrue(tweet.text, tweet.text.matches("Lunch with @bob #photography \u2665 http://bit\\.ly/\\w+"));
        assertEquals(1002, tweet.userId);
        HttpURLConnection c = (HttpURLConnection) new URL(tweet.text.substring(tweet.text.lastIndexOf(' ') + 1)).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(link, c.getHeaderField("Location"));
        SmtpService.Message mail = SmtpService.get().messages.get(0);
        assertEquals("[me@mail.example]", mail.to().toString());
        assertTrue(mail.data(), mail.data().contains("\r\n\r\n" + tweet.text + "\r\n"));
        assertEquals(tweet.text, GTalkPush.lastStatus);
        assertEquals(send.getString(R.string.tweet_successfully_posted), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("", text.getText().toString());
    }

    /** Opens the composer that a share from another app starts (the manifest's SEND filter). */
    private static SendTweet share(String type, Uri stream, String text) {
        Intent share = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, stream).putExtra(Intent.EXTRA_TEXT, text);
        ResolveInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0);
        share.setClassName(to.activityInfo.packageName, to.activityInfo.name);
        return Robolectric.buildActivity(SendTweet.class, share).setup().get();
    }

    /** A photo shared from the gallery, with a filter from the strip, and the GPS location, whose map opens from the
     *  composer; posted through the default service, Twitter's update_with_media. */
    @Test
    public void sharedPhotoWithFilterAndLocation() throws Exception {
        SignedIn.testUser();
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreStandIn media = MediaStoreStandIn.install();
        Uri photo = media.addPhoto(64, 48);
        SendTweet send = share("image/jpeg", photo, "Sunset");
        SignedIn.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View filters = shadowOf(app).getLatestPopupWindow().getContentView();
        ((AdapterView<?>) filters.findViewById(R.id.filterslist)).performItemClick(null, 3, 3);
        SignedIn.settle();
        filters.findViewById(R.id.complete_button).performClick();
        SignedIn.settle();

        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        send.findViewById(R.id.location_btn).performClick();
        SignedIn.settle();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(37.7749);
        here.setLongitude(-122.4194);
        shadowOf(lm).simulateLocation(here);
        SignedIn.settle();
        // the fix turns the GPS button on; the test device's Geocoder knows no address, so the label under it that
        // opens the map stays hidden
        ImageView gps = (ImageView) send.findViewById(R.id.location_btn);
        assertEquals(R.drawable.ic_tab_locationlocked, shadowOf(gps.getDrawable()).getCreatedFromResId());
        send.findViewById(R.id.location_link).performClick();
        LocationActivity map = Robolectric.buildActivity(LocationActivity.class, shadowOf(send).getNextStartedActivity()).setup().get();
        ImageView mapView = (ImageView) map.findViewById(R.id.mapview);
        SignedIn.settle(() -> mapView.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) mapView.getDrawable()).getBitmap();
        assertEquals(UIHelper.dpValueToPixels(map, 200), shown.getHeight());
        assertEquals(Color.rgb(0xe8, 0x30, 0x30), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)); // the red marker

        shadowOf(send).clickMenuItem(3);
        SignedIn.settle(() -> last().media != null);
        TwitterData.Status tweet = last();
        assertTrue(tweet.text, tweet.text.matches("Sunset http://t\\.co/\\w+"));
        assertEquals(37.7749, tweet.geo[0], 1e-4);
        assertEquals(-122.4194, tweet.geo[1], 1e-4);
        Bitmap original = BitmapFactory.decodeFile(media.path(photo));
        Bitmap posted = BitmapFactory.decodeByteArray(tweet.media, 0, tweet.media.length);
        assertEquals(original.getWidth(), posted.getWidth());
        assertNotEquals(original.getPixel(40, 10), posted.getPixel(40, 10));
        assertEquals(send.getString(R.string.tweet_successfully_posted), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    private static byte[] get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** With TwitPic chosen in the settings, a shared photo goes there and a video from the recorder plugin to
     *  yfrog (the default video host), both with OAuth Echo; the tweet carries both links. */
    @Test
    public void photoAndVideoThroughOtherHosts() throws Exception {
        SignedIn.testUser();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("image_provider4", "twitpic").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreStandIn media = MediaStoreStandIn.install();
        byte[] clip = "a short 3gp clip".getBytes(StandardCharsets.UTF_8);
        Uri video = media.addVideo(clip);
        SendTweet send = share("image/jpeg", media.addPhoto(64, 48), "At the beach");
        SignedIn.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.complete_button).performClick();
        send.findViewById(R.id.camera_btn).performClick();
        ShadowActivity.IntentForResult plugin = shadowOf(send).getNextStartedActivityForResult();
        shadowOf(send).receiveResult(plugin.intent, Activity.RESULT_OK, new Intent().setData(video));
        SignedIn.settle();
        assertEquals(2, ((ViewGroup) send.findViewById(R.id.attachments_holder)).getChildCount());

        shadowOf(send).clickMenuItem(3);
        SignedIn.settle(() -> last().text.startsWith("At the beach"));
        String[] words = last().text.split(" ");
        assertEquals(5, words.length);
        assertTrue(words[3], words[3].startsWith("http://twitpic.com/"));
        Bitmap photo = BitmapFactory.decodeByteArray(get(words[3]), 0, get(words[3]).length);
        assertEquals(64, photo.getWidth());
        assertTrue(words[4], words[4].startsWith("http://yfrog.com/"));
        assertArrayEquals(clip, get(words[4]));
    }

    /** With vid.ly chosen as the video service, a recorded video goes there with OAuth Echo and the tweet carries its link. */
    @Test
    public void videoThroughVidLy() throws Exception {
        SignedIn.testUser();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("video_provider", "twitvidio").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] clip = "a short 3gp clip".getBytes(StandardCharsets.UTF_8);
        Uri video = MediaStoreStandIn.install().addVideo(clip);
        SendTweet send = Robolectric.buildActivity(SendTweet.class).setup().get();
        ((EditText) send.findViewById(R.id.tweettext)).setText("Surfing");
        send.findViewById(R.id.camera_btn).performClick();
        shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(video));
        SignedIn.settle();
        shadowOf(send).clickMenuItem(3);
        SignedIn.settle(() -> last().text.startsWith("Surfing"));
        assertTrue(last().text, last().text.matches("Surfing http://vid\\.ly/\\w+"));
        assertArrayEquals(clip, get(last().text.substring(8)));
    }

    /** A photo with an accented caption goes to TwitPic whole: the declared length counts the caption's bytes. */
    @Test
    public void photoWithAccentedCaptionThroughTwitPic() throws Exception {
        SignedIn.testUser();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("image_provider4", "twitpic").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SendTweet send = share("image/jpeg", MediaStoreStandIn.install().addPhoto(64, 48), "Caf\u00e9 at the beach");
        SignedIn.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.complete_button).performClick();
        shadowOf(send).clickMenuItem(3);
        SignedIn.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(send.getString(R.string.tweet_successfully_posted), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(last().text, last().text.matches("Caf\u00e9 at the beach http://twitpic\\.com/\\w+"));
    }

    /** Text shared from another app before any account is added opens the composer with that text. */
    @Test
    public void sharedTextBeforeSigningIn() throws Exception {
        SignedIn.server();
        SignedIn.newProcess();
        SendTweet send = share("text/plain", null, "A good read http://example.com/story");
        assertEquals("A good read http://example.com/story ", ((EditText) send.findViewById(R.id.tweettext)).getText().toString());
    }

    /** A reply, opened as the tweet dialogs open it: empty it is not sent; with the network down the error is
     *  shown and the text kept; too long it goes to TwitLonger once confirmed (with the network down TwitLonger's
     *  error is shown and the text kept) and its teaser is posted as the reply; the tl.gd link opens the whole
     *  text, and a gone message says so. */
    @Test
    public void longReplyThroughTwitLonger() throws Exception {
        TwitterAccount me = SignedIn.testUser();
        Activity timeline = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityHelper.showTweetBox(timeline, "@alice", 300000006L, me.getAccountId(), -1, null);
        SendTweet send = Robolectric.buildActivity(SendTweet.class, shadowOf(timeline).getNextStartedActivity()).setup().get();
        EditText text = (EditText) send.findViewById(R.id.tweettext);
        assertEquals("@alice ", text.getText().toString());
        int seeded = StandInServer.twitter().statuses().size();
        text.setText(" ");
        shadowOf(send).clickMenuItem(3);
        SignedIn.settle();
        assertEquals(seeded, StandInServer.twitter().statuses().size());
        assertFalse(send.isFinishing());

        text.setText("@alice sure!");
        StandInServer.stop();
        try {
            shadowOf(send).clickMenuItem(3);
            SignedIn.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            SignedIn.server();
        }
        assertEquals("Error while sending", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Twitter: Connection failed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("@alice sure!", text.getText().toString());

        StringBuilder sb = new StringBuilder("@alice sure, see you at noon!");
        for (int i = 1; sb.length() <= 200; i++) {
            sb.append(" Then item ").append(i).append(" on the list.");
        }
        String whole = sb.toString();
        text.setText(whole);
        StandInServer.stop();
        try {
            shadowOf(send).clickMenuItem(3);
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SignedIn.settle();
        } finally {
            SignedIn.server();
        }
        assertEquals(send.getString(R.string.dialog_twitlonger_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(whole, text.getText().toString());
        shadowOf(send).clickMenuItem(3);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.settle(() -> StandInServer.twitter().statuses().size() > seeded);
        TwitterData.Status reply = last();
        assertEquals(300000006L, reply.inReplyToStatusId);
        assertTrue(reply.text, reply.text.length() <= 140 && whole.startsWith(reply.text.substring(0, 100)));
        Matcher link = Pattern.compile("http://tl\\.gd/\\w+$").matcher(reply.text);
        assertTrue(reply.text, link.find());

        String id = link.group().substring(link.group().lastIndexOf('/') + 1);
        String[] urls = {link.group(), "http://www.twitlonger.com/show/" + id, "http://tl.gd/zzzzzz"};
        for (String url : urls) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            ResolveInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
            assertEquals(TwitlongerViewer.class.getName(), to.activityInfo.name);
            TwitlongerViewer viewer = Robolectric.buildActivity(TwitlongerViewer.class, view).setup().get();
            TextView shown = (TextView) viewer.findViewById(R.id.webView);
            SignedIn.settle(() -> shown.getText().length() > 0);
            assertEquals(url != urls[2] ? whole : viewer.getString(R.string.twitlonger_message_deleted), shown.getText().toString());
        }
        // the viewer takes only the links TwitlongerApi reads
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitlonger.com/show/" + id));
        for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(other, 0)) {
            assertFalse(TwitlongerViewer.class.getName().equals(r.activityInfo.name));
        }
    }

    /** The counter counts the text as typed (links at their length) and the attached media's reserved link; a link
     *  shorter than a bit.ly link is sent without asking, one that bit.ly refuses is kept; a native photo whose text
     *  no longer fits is refused. */
    @Test
    public void lengthAndShorteningRules() throws Exception {
        SignedIn.testUser();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("urlshortener_provider", "bit.ly")
                .putString("bitly.login", "bitlyuser").putString("bitly.apikey", "wrongkey").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Uri photo = MediaStoreStandIn.install().addPhoto(64, 48);
        SendTweet send = Robolectric.buildActivity(SendTweet.class).setup().get();
        EditText text = (EditText) send.findViewById(R.id.tweettext);
        TextView counter = (TextView) send.findViewById(R.id.counter_label);

        text.setText("Look http://ex.co/a");
        assertEquals("121", counter.getText().toString());
        shadowOf(send).clickMenuItem(3);
        SignedIn.settle(() -> text.length() == 0);
        assertEquals("Look http://ex.co/a", last().text);

        String link = "http://example.com/2013/06/a-rather-long-article-about-the-best-lunch-places";
        text.setText("Read " + link);
        shadowOf(send).clickMenuItem(3);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.settle(() -> text.length() == 0);
        assertEquals("Read " + link, last().text);

        send.findViewById(R.id.photo_btn).performClick();
        shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
        SignedIn.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.complete_button).performClick();
        SignedIn.settle();
        String words = "A photo of the lunch place that we talked about, with the whole menu on the board, and the long queue outside at noon today";
        text.setText(words);
        assertEquals(String.valueOf(140 - words.length() - 24), counter.getText().toString());
        int posted = StandInServer.twitter().statuses().size();
        shadowOf(send).clickMenuItem(3);
        SignedIn.settle();
        assertEquals(send.getString(R.string.alert_cant_shorten_tweet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(posted, StandInServer.twitter().statuses().size());
    }

    /** Shrink replaces the text with tweetshrink.com's shorter one; with the service down the error is shown and
     *  the text kept. */
    @Test
    public void shrinkReplacesTheTextOrShowsTheError() throws Exception {
        SignedIn.testUser();
        SendTweet send = newTweet(SignedIn.mainScreen());
        EditText text = (EditText) send.findViewById(R.id.tweettext);
        text.setText("See you tonight and thanks");
        shadowOf(send).clickMenuItem(4);
        SignedIn.settle(() -> text.getText().toString().startsWith("C "));
        assertEquals("C u 2nite & thx", text.getText().toString());
        StandInServer.stop();
        try {
            shadowOf(send).clickMenuItem(4);
            SignedIn.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            SignedIn.server();
        }
        assertEquals(send.getString(R.string.dialog_twitlonger_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("C u 2nite & thx", text.getText().toString());
    }

    /** A refresh of the autocomplete list that was stopped lets the next one run: a user followed since is offered. */
    @Test
    public void autocompleteRefreshRunsAgainAfterOneWasStopped() throws Exception {
        SignedIn.testUser();
        SendTweet send = newTweet(SignedIn.mainScreen());
        ((EditText) send.findViewById(R.id.tweettext)).append("@");
        Dialog d = ShadowDialog.getLatestDialog();
        View refresh = d.findViewById(R.id.buttonRefresh);
        refresh.performClick();
        refresh.performClick();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        SignedIn.settle(() -> pool.getActiveCount() == 0);
        TwitterData tw = StandInServer.twitter();
        tw.follow(tw.user("testuser"), tw.addUser("zoe", "Zoe Example"));
        refresh.performClick();
        SignedIn.settle();
        AutoCompleteTextView field = (AutoCompleteTextView) d.findViewById(R.id.recipient);
        field.setText("zo");
        SignedIn.settle(() -> field.getAdapter().getCount() > 0);
        assertEquals(1, field.getAdapter().getCount());
    }
}

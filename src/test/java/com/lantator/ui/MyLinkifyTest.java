package com.lantator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantator.AppTestRunner;
import com.lantator.R;
import com.lantator.SignedIn;
import com.lantator.dialog.DirectMessageDialog;
import com.lantator.dialog.TweetDialogAnonymous;
import com.lantator.model.twitter.DirectMessage;
import com.lantator.model.twitter.Tweet;
import com.lantator.net.HttpTransport;
import com.lantator.net.image.ImageFetcher;
import com.lantator.ui.adapter.MessageAdapter;
import com.lantator.ui.adapter.TweetAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The links found in tweet and message texts, through the screens that find them: the message row
 * (MyLinkify.addCustomLinksAll), the message dialog's link buttons, a long tweet expanded from
 * tmi.me (MyLinkify.addLinks) with its tweet dialog, and the image preview of a link in a tweet.
 */
@RunWith(AppTestRunner.class)
public class MyLinkifyTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        SignedIn.testUser();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static Map<String, String> links(CharSequence text) {
        Spanned s = (Spanned) text;
        Map<String, String> links = new LinkedHashMap<String, String>();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        Arrays.sort(spans, (a, b) -> s.getSpanStart(a) - s.getSpanStart(b));
        for (URLSpan span : spans) {
            links.put(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString(), span.getURL());
        }
        return links;
    }

    private static List<Button> buttons(android.app.Dialog dialog) {
        LinearLayout holder = (LinearLayout) dialog.findViewById(R.id.links);
        List<Button> buttons = new ArrayList<Button>();
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i) instanceof Button) {
                buttons.add((Button) holder.getChildAt(i));
            }
        }
        return buttons;
    }

    private static String labels(List<Button> buttons) {
        StringBuilder sb = new StringBuilder();
        for (Button b : buttons) {
            sb.append(sb.length() > 0 ? "|" : "").append(b.getText());
        }
        return sb.toString();
    }

    private DirectMessage message(String text) {
        DirectMessage dm = new DirectMessage(7, new StringUrlSpan(text, null), System.currentTimeMillis(), "Alice",
                "alice", null, 2001, 0, true, false, false, SignedIn.SCREEN_NAME, SignedIn.USER_ID, "Test User", null);
        dm.setAccount_user_id(SignedIn.USER_ID);
        return dm;
    }

    private static Tweet tweet(StringUrlSpan text) {
        return new Tweet(9, 2001, text, System.currentTimeMillis(), true, "web", false, "Alice", "alice",
                "http://pbs.twimg.com/a.png", null, 0, true, false, 0, null, 0, 0, 0, false, false, 0, null, null);
    }

    @Test
    public void messageRowLinksMentionsAndHashtags() {
        List<DirectMessage> dms = new ArrayList<DirectMessage>();
        dms.add(message("@ann hi (@bob), see #news. #x, mail me@mail.com @ # x.@c"));
        MessageAdapter adapter = new MessageAdapter(activity, dms, true);
        TextView text = (TextView) adapter.getView(0, null, new FrameLayout(activity)).findViewById(R.id.text);

        Map<String, String> expected = new LinkedHashMap<String, String>();
        expected.put("@ann", "twitter://com.lantator.twidroidprofile/ann");
        expected.put("@bob", "twitter://com.lantator.twidroidprofile/bob");
        expected.put("#news", "#news");
        expected.put("#x", "#x");
        assertEquals(expected, links(text.getText()));
    }

    @Test
    public void messageDialogOpensEachReference() {
        DirectMessageDialog dialog = new DirectMessageDialog(activity,
                message("mail me@mail.com, call 555-1234 @bob #news see example.com/page."), null);
        dialog.show();
        List<Button> buttons = buttons(dialog);
        assertEquals("example.com/page|@bob|#news|me@mail.com|555-1234", labels(buttons));

        Map<Integer, String> opens = new HashMap<Integer, String>();
        opens.put(0, "http://example.com/page");
        opens.put(3, "mailto:me@mail.com");
        opens.put(4, "tel:555-1234");
        for (Map.Entry<Integer, String> e : opens.entrySet()) {
            buttons.get(e.getKey()).performClick();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(e.getValue(), started.getDataString());
        }
    }

    @Test
    public void messageDialogKeepsHashtagsAfterALoneHashAndOpensALinkWithDigitsInTheBrowser() {
        DirectMessageDialog dialog = new DirectMessageDialog(activity,
                message("No # here, see #news at example.com/a/2024061501"), null);
        dialog.show();
        List<Button> buttons = buttons(dialog);
        assertEquals("example.com/a/2024061501|#news|2024061501", labels(buttons));
        buttons.get(0).performClick();
        assertEquals("http://example.com/a/2024061501",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void expandedLongTweetLinksMentionsHashtagsAndUrls() throws Exception {
        // what TMIApi.post sends when a tweet is too long; the tweet carries the teaser
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", SignedIn.SCREEN_NAME);
        params.put("message", "A long text for (@bob) and @carol: read #news, example.com/page. "
                + "or mail me@mail.com, then call 555-1234 for the remaining details of the day.");
        JSONObject posted = new JSONObject(HttpTransport.httpPost("http://tmi.me/api/post", params, null,
                new HttpTransport.HttpReturnCode()));
        Tweet tweet = tweet(new StringUrlSpan(posted.getString("text"), null));
        tweet.expand();

        Map<String, String> expected = new LinkedHashMap<String, String>();
        expected.put("@bob", "@bob");
        expected.put("@carol", "@carol");
        expected.put("#news", "#news");
        expected.put("example.com/page", "example.com/page");
        assertEquals(expected, links(tweet.getDisplayText()));
        assertTrue(tweet.getText(), tweet.getText().startsWith("A long text for (@bob) and @carol: read #news, "));

        TweetDialogAnonymous dialog = new TweetDialogAnonymous(activity, tweet, null);
        dialog.show();
        assertEquals("@bob|@carol|#news|555-1234", labels(buttons(dialog)));
    }

    @Test
    public void tweetRowPreviewsImageLinkInText() {
        final List<String> loaded = new ArrayList<String>();
        List<Tweet> tweets = new ArrayList<Tweet>();
        tweets.add(tweet(new StringUrlSpan("pic https://mypict.me/show.php?id=abc12.", null)));
        TweetAdapter adapter = new TweetAdapter(activity, tweets, true);
        adapter.setmImageFetcher(new ImageFetcher(activity, 100) {
            @Override
            public void loadImage(String url, int size, ImageView imageView) {
                loaded.add(url);
            }
        });
        adapter.getView(0, null, new FrameLayout(activity));
        assertTrue(loaded.toString(), loaded.contains("http://mypict.me/getthumb.php?id=abc12&size=100"));
    }
}

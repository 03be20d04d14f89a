package com.lantator.ui;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify.MatchFilter;
import android.text.util.Linkify.TransformFilter;
import android.util.Patterns;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Linkify for tweet texts: matches become MyURLSpan links, and text already covered by a link
 * keeps it. Also holds the patterns used to find links, mail addresses and phone numbers.
 */
public class MyLinkify {

    /**
     * A web address, with or without scheme, not inside a word or e-mail address and without a
     * trailing full stop, comma etc.; group 1 is the whole address.
     */
    public static final Pattern WEB_URL_PATTERN = Pattern.compile("(?<![\\w.@])(?:" + Patterns.WEB_URL.pattern()
            + ")(?<![.,;:!?])");

    /** A web address without its scheme and trailing full stop etc.: "http://a.com/x." gives "a.com/x". */
    public static final Pattern WEB_URL_PATTERN2 = Pattern.compile("(?:(?<=://)|(?<![\\w.@/:-]))(?:"
            + Patterns.DOMAIN_NAME.pattern() + ")(?::\\d{1,5})?(?:[/?#][^\\s]*(?<![.,;:!?]))?");

    public static final Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;

    /** A phone number of at least seven digits and separators, e.g. "+49 (30) 123 4567". */
    public static final Pattern PHONE_PATTERN = Pattern.compile(
            "(\\+[0-9]+[\\- \\.]*)?(\\([0-9]+\\)[\\- \\.]*)?([0-9][0-9\\- \\.]{5,}[0-9])");

    /** A mypict.me picture page; group 1 is the picture id. */
    public static final Pattern MYPICTME_IMAGE_URL_PATTERN = Pattern.compile("mypict\\.me/([A-Za-z0-9]+)");

    /**
     * Links every match of pattern in text to scheme + the match.
     */
    public static final boolean addLinks(Spannable text, Pattern pattern, String scheme) {
        ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();
        gatherLinks(links, text, pattern, scheme, null, null);
        return applyLinks(links, text);
    }

    /**
     * Links the user mentions and the hashtags of the TextView's text. A mention links to scheme +
     * the mention passed through transformFilter; a hashtag links to the hashtag itself.
     */
    public static final void addCustomLinksAll(TextView text, Pattern userPattern, Pattern hashtagPattern, String scheme,
            MatchFilter matchFilter, TransformFilter transformFilter) {
        SpannableString s = SpannableString.valueOf(text.getText());
        ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();
        gatherLinks(links, s, userPattern, scheme, matchFilter, transformFilter);
        gatherLinks(links, s, hashtagPattern, "", matchFilter, null);
        if (applyLinks(links, s)) {
            text.setText(s);
        }
    }

    private static void gatherLinks(ArrayList<LinkSpec> links, Spannable s, Pattern pattern, String scheme,
            MatchFilter matchFilter, TransformFilter transformFilter) {
        Matcher m = pattern.matcher(s);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            // a lone "@" or "#" is no link
            if (m.group().trim().length() > 1 && (matchFilter == null || matchFilter.acceptMatch(s, start, end))) {
                String url = m.group();
                if (transformFilter != null) {
                    url = transformFilter.transformUrl(m, url);
                }
                if (!url.regionMatches(true, 0, scheme, 0, scheme.length())) {
                    url = scheme + url;
                }
                LinkSpec spec = new LinkSpec();
                spec.url = url;
                spec.start = start;
                spec.end = end;
                links.add(spec);
            }
        }
    }

    /**
     * Sets a MyURLSpan for each link that overlaps no link set before it; true if any was set.
     */
    private static boolean applyLinks(ArrayList<LinkSpec> links, Spannable text) {
        boolean added = false;
        for (LinkSpec link : links) {
            if (text.getSpans(link.start, link.end, URLSpan.class).length == 0) {
                text.setSpan(new MyURLSpan(link.url), link.start, link.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                added = true;
            }
        }
        return added;
    }
}

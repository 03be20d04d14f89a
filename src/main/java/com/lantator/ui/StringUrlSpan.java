/*
 * Carries text together with its URL spans in a form that can cross a Parcel. writeToParcel stores
 * the plain text and a compact span string from getSpanData, and CREATOR hands both back to the
 * constructor, which parses that string and reattaches span objects at the same offsets.
 * fromSpannable rebuilds a Spannable so that each URLSpan covers its display text or URL,
 * fullString expands every span to its URL as plain text, and unescape replaces entity sequences
 * through HTMLEntity.escapeEntityMap. The parser and getSpanData share one field layout, so a
 * change to either must be made to both.
 */
package com.lantator.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.lantator.helper.HTMLEntity;

import java.util.Arrays;
import java.util.Comparator;

public class StringUrlSpan extends SpannableString implements android.os.Parcelable {
    /**
     * Separates the records of the span string; within a record, fields are separated by ';'.
     */
    private final static String SPAN_DELIMETER = "\u00B6";

    /**
     * Orders spans by their start offset in src, so that the rebuilding walks in fromSpannable and
     * fullString can move through the text from left to right.
     */
    static class SpanComparator implements Comparator<Object> {
        private final Spannable src;

        public SpanComparator(Spannable temp) {
            src = temp;
        }

        /**
         * Both starts are non-negative text offsets, so the subtraction cannot overflow.
         */
        public int compare(Object object1, Object object2) {
            return src.getSpanStart(object1)-src.getSpanStart(object2);
        }

    }

    /**
     * Writes two strings in a fixed order that createFromParcel reads back in the same order.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.toString());
        dest.writeString(this.getSpanData());
    }

    public static final Parcelable.Creator<StringUrlSpan> CREATOR 
    = new Parcelable.Creator<StringUrlSpan>() {
        public StringUrlSpan createFromParcel(Parcel in) {
            String text = in.readString();
            String spans = in.readString();
            return new StringUrlSpan(text, spans);
        }

        public StringUrlSpan[] newArray(int size) {
            return new StringUrlSpan[size];
        }
    };

    /**
     * Initialize a Spannable object with text and spans data
     * @param text
     * Text string that should be spanned
     * @param spanData
     * String that delimits all spans inside text.
     */
    public StringUrlSpan(CharSequence text, String spanData) {
        // Copies the text first; the spans are then added on top of this copy at the offsets given
        // in spanData.
        super(text);
        
        // Null or empty means no spans, which matches the empty string that getSpanData returns
        // for text without URL spans.
        if (TextUtils.isEmpty(spanData)) {
            // No spans
            return;
        }
        String [] spans = spanData.split(SPAN_DELIMETER);
        for (int spanIndex = 0; spanIndex < spans.length; spanIndex++) {
            // Yields either three fields (start;end;url) or four (start;end;clickLink;url); a
            // record with any other field count is skipped.
            String [] span = spans[spanIndex].split(";");
            // A field that is not a number throws NumberFormatException, and offsets past the end
            // of the text make subSequence throw.
            final int start = Integer.valueOf(span[0]);
            final int end = Integer.valueOf(span[1]);
            CharSequence display = text.subSequence(start, end);
            if (span.length == 3) {
				if (display.equals(span[2])) {
					this.setSpan(new MyURLSpan(span[2]), start, end, 0);
				} else {
					this.setSpan(new StringSpanInfo(span[2], display), start, end, 0);
				}
            } else if (span.length == 4) { 
            	// The third field is the alternative click link and the fourth is the full URL,
            	// matching the order in which getSpanData writes them.
            	this.setSpan(new StringSpanInfo(span[3], display, span[2]), start, end, 0);
            }
        }
    }

    /**
     * Returns string representation of spans inside this StringUrlSpan object.
     * Span representation format: 
     * <spans-separated-by-delimiter>:= was contained in SPAN_DELIMETER<br>
     * <p>
     *   <span-data><br>
     *   <span-data>[<span-delimeter><span-data>]...<br>
     * <p>
     * <span-data>:=<click-span-start>;<click-span-end>;[<alternative-click-link>;]<full-url><br>
     * <p> 
     * @return String with spans data.
     */
    public String getSpanData() {
        return getSpanData(this);
    }
    
    /** 
     * Return spans string representation format: 
     * <spans-separated-by-delimiter>:= was contained in SPAN_DELIMETER<br>
     * <p>
     *   <span-data><br>
     *   <span-data>[<span-delimeter><span-data>]...<br>
     * <p>
     * <span-data>:=<click-span-start>;<click-span-end>;[<alternative-click-link>;]<full-url><br>
     * <p> 
     * @param string URL span text
     * @return String with spans data.
     */
    public static String getSpanData(Spannable string) {
        final URLSpan[] spans = string.getSpans(0, string.length(), URLSpan.class);
        if (spans.length == 0) {
            return "";
        }
        StringBuilder span = new StringBuilder();
        for (int spanIndex = 0; spanIndex< spans.length; spanIndex++) {
            // The delimiter goes only between records, never before the first one.
            if (span.length() != 0) {
                span.append(SPAN_DELIMETER);    
            }
            span.append(string.getSpanStart(spans[spanIndex]));
            span.append(';');
            span.append(string.getSpanEnd(spans[spanIndex]));
            span.append(';');
            // The click link is written only when it is non-null and differs from the URL, so a
            // record has four fields only in that case and the constructor then creates a
            // StringSpanInfo with the link.
            if (spans[spanIndex] instanceof StringSpanInfo && ((StringSpanInfo)spans[spanIndex]).clickLink != null && 
                    !((StringSpanInfo)spans[spanIndex]).clickLink.equals(spans[spanIndex].getURL())) {
                span.append(((StringSpanInfo)spans[spanIndex]).clickLink);
                span.append(';');
            }
            span.append(spans[spanIndex].getURL());
        }
        return span.toString();
    }
    
    /**
     * Return spans from current url span text
     * @return
     */
    public URLSpan[] getSpans(){        
    	return getSpans(0, length(), URLSpan.class); 
    }
    
    public int describeContents() {
        return 0;
    }
    
    /**
     * Build a StringUrlSpan from SpannableStringBuilder with URLSpans only.
     * 
     * @param temp
     * Editable Spannable object with URLSpans
     * @return
     * StringUrlSpan with same URLSpans
     */
    public static StringUrlSpan fromSpannable(Spannable temp) {
        // Copies the text between spans unchanged and replaces each span's region with its display
        // text (StringSpanInfo) or its URL; the same span object is then set on the new region.
        final SpannableStringBuilder text = new SpannableStringBuilder();
        int pos = 0;
        final String srcText = temp.toString();
        final URLSpan[] spans = temp.getSpans(0, temp.length(), URLSpan.class);
        // getSpans does not promise position order, and the walk needs ascending starts so that
        // pos only moves forward.
        Arrays.sort(spans, new SpanComparator(temp));
        for (int i = 0; i < spans.length; i++) {
            final int start = temp.getSpanStart(spans[i]);
            final int end = temp.getSpanEnd(spans[i]);
            // Copies the plain text between the end of the previous span and the start of this
            // one.
            if (start > pos) {
                text.append(srcText.substring(pos, start));
            }
            final CharSequence url;
            // Example: in "see link!", a StringSpanInfo on [4,8) whose display is "example.com"
            // turns the result into "see example.com!", with the span now on [4,15).
            if (spans[i] instanceof StringSpanInfo) {
                url = ((StringSpanInfo)spans[i]).display;
            } else {
                url = spans[i].getURL();
            }
            int replacePos = text.length();
            text.append(url);
            text.setSpan(spans[i], replacePos, replacePos+url.length(), 0);
            pos = end;
        }
        // Appends the text after the last span; with no spans pos is still 0, so the whole text is
        // copied.
        text.append(srcText.substring(pos, srcText.length()));
        // Null spanData makes the constructor return right after super(text), which copies the
        // spans already set on the builder.
        return new StringUrlSpan(text, null);
    }
    
    /**
     * Returns the text with the content of each URL span replaced by the span's URL.
     * 
     * @param temp
     * text with URL spans
     * @return
     * plain string with full URLs
     */
    public static String fullString(StringUrlSpan temp) {
    
        // Uses the same left-to-right walk as fromSpannable, except that every span region is
        // replaced by its URL.
        final SpannableStringBuilder text = new SpannableStringBuilder();
        int pos = 0;
        final String srcText = temp.toString();
        final URLSpan[] spans = temp.getSpans(0, temp.length(), URLSpan.class);
        Arrays.sort(spans, new SpanComparator(temp));
        
        for (int i = 0; i < spans.length; i++) {
            final int start = temp.getSpanStart(spans[i]);
            final int end = temp.getSpanEnd(spans[i]);
            if (start > pos) {
            	
                text.append(srcText.substring(pos, start));
            }
            final CharSequence url;
            if (spans[i] instanceof StringSpanInfo) {
                url = ((StringSpanInfo)spans[i]).getURL();
            } else {
                url = spans[i].getURL();
            }
            int replacePos = text.length();
            text.append(url);
            text.setSpan(spans[i], replacePos, replacePos+url.length(), 0);
            pos = end;
        }
        
        text.append(srcText.substring(pos, srcText.length()));
        
        // Returns a plain String, so the spans set on the builder are not part of the result.
        return text.toString();
    }
    
    /**
     * Edits the given builder in place and returns that same object.
     */
    public static SpannableStringBuilder unescape(SpannableStringBuilder original) {
        
        for (int i = 0; i < original.length(); i++) {
            // The search starts at i; after a replacement, the loop's i++ moves the next search
            // one character past the start of the inserted value.
            i = original.toString().indexOf("&", i);
            if(-1 == i)
                break;
            // An '&' with no ';' after it ends the whole scan, so any later sequences are left as
            // they are.
            int j = original.toString().indexOf(";", i);
            if (-1 == j)
                break;
            // The key includes both the '&' and the ';'.
            String key = original.toString().substring(i, j+1);
            String val = HTMLEntity.escapeEntityMap.get(key);
            // A key that is not in the map stays in the text, and scanning goes on from the next
            // character.
            if (val != null) {
                original.replace(i,j+1,val);
            }
        } 
        return original;
    }
}

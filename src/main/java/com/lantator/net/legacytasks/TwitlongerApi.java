/*
 * Posts over-length messages to the Twitlonger web service, links a stored message to a tweet id,
 * and reads full text back from a short link. post sends the message fields as a form POST, and
 * parseResponse fills the task's message and message_id from the XML reply. set then sends a tweet
 * id for a message_id. get finds a tl.gd or twitlonger.com/show link, fetches that message by id
 * and joins the text of its content element. The StringUrlSpan overload uses that expansion to
 * replace the shortened tail of displayed text, keeps the part before the link, and re-adds user,
 * hashtag and web links to the appended text.
 */
package com.lantator.net.legacytasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.lantator.R;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.HashtagHelper;
import com.lantator.helper.UCLogger;
import com.lantator.net.HttpTransport;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.ui.MyLinkify;
import com.lantator.ui.StringUrlSpan;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TwitlongerApi extends TweetShortenerAPI {
  
  private static final String API_NAME = "twidroyd";
  private static final String API_KEY = "YOUR_TWITLONGER_API_KEY";
  private static final String TAG = "TwitlongerApi";
  
  public static final Pattern TWITLONGER_PATTERN = Pattern.compile("\\b(http://)?(tl\\.gd|www.twitlonger.com/show)/([a-zA-Z0-9]+)");
  public static final Pattern TWITLONGER_MATCHER2 = Pattern.compile("http://www.twitlonger.com/show/([A-Za-z0-9]+)");
  
  
  
  /**
   * Continuation markers that may sit just before a link; getLinkPrefix returns the first one that
   * matches, so " ... " must stay ahead of "... ", which is its own suffix.
   */
  private String[] mSupportedPrefixes = new String[]{" ... ", " (cont) ", "... "};
  
  @Override
  public String post(TweetShortenerAPI task) {
    // upload to twitlonger
    String response_string = null;
    
    try {
      Map<String, String> params = new HashMap<String, String>();
      params.put("application", API_NAME);
      params.put("api_key", API_KEY);
      params.put("username", task.account.getUsername());
      params.put("message", task.message);
      // A value of 0 or less means the post is not a reply, so the field is left out.
      if(task.in_reply > 0){
          params.put("in_reply",String.valueOf(task.in_reply));
      }
      if(task.in_reply_user != null){
          params.put("in_reply_user",task.in_reply_user);
      }
      HttpTransport.HttpReturnCode code = new HttpTransport.HttpReturnCode();
      // The reply is XML; parseResponse overwrites task.message with the returned content and sets
      // task.message_id, or throws into the catch below.
      response_string = HttpTransport.httpPost("http://www.twitlonger.com/api_post", params,null, code);
      parseResponse(response_string, task);
      
      // This is the text from the service's reply, not necessarily what was sent.
      return task.message;
    } catch (Exception e) {
         e.printStackTrace();
         // A cleared message makes the task call the error callback.
         task.message = null;
    }
    return null;
  }
  
  @Override
  public void set(String message_id, long tweet_id) {
    
    HttpPost http_post = new HttpPost("http://www.twitlonger.com/api_set_id");
    
    ArrayList<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();
    values.add(new BasicNameValuePair("application", API_NAME));
    values.add(new BasicNameValuePair("api_key", API_KEY));
    values.add(new BasicNameValuePair("message_id", message_id));
    values.add(new BasicNameValuePair("twitter_id", String.valueOf(tweet_id)));
    
    // These are the same four fields, sent as form parameters; a failure is only printed, so the
    // caller gets no signal.
    Map<String, String> params = new HashMap<String, String>();
    params.put("application", API_NAME);
    params.put("api_key", API_KEY);
    params.put("message_id", message_id);
    params.put("twitter_id", String.valueOf(tweet_id));    
    try {
      HttpTransport.HttpReturnCode code = new HttpTransport.HttpReturnCode();
      HttpTransport.httpPost("http://www.twitlonger.com/api_set_id", params,null, code);
    } catch (Exception e) {
        e.printStackTrace();
    } 
    
  }
  
  /**
   * Returns group 3 of the first match found anywhere in the text, or null when nothing matches.
   */
  private String getTwitlongerId(String twitlonger_link) {

    String twitlonger_id = null;
    try {
      Matcher m = TWITLONGER_PATTERN.matcher(twitlonger_link);
      if (m.find()) {
        twitlonger_id = m.group(3);
      }
    } catch (Exception e) {
    }
    return twitlonger_id;
  }
  
  /**
   * On no match or any failure, such as network or parse errors, the input comes back unchanged;
   * the StringUrlSpan overload treats an equal result as "not expanded".
   */
  @Override
  public String get(String twitlonger_link) {
    String twitlonger_message = twitlonger_link;
    try {
      Matcher m = TWITLONGER_PATTERN.matcher(twitlonger_link);
      if (m.find()) {
        String message_id = m.group(3);
        String response_string = HttpTransport.httpGetString("http://www.twitlonger.com/api_read/" + message_id, null, null);
        twitlonger_message = parseResponseContent(response_string);

      }
    } catch (Exception e) {
    }
    return twitlonger_message;
  }
  
  
  /**
   * Any failure, including a missing content or id element, surfaces as a TwitterException; one
   * thrown inside the try is wrapped again by the catch.
   */
  private static void parseResponse(String xmlresponse, TweetShortenerAPI t) {       
    try {
      DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
      dbfactory.setNamespaceAware(true);
      DocumentBuilder domparser = dbfactory.newDocumentBuilder();
     
      Document doc = domparser.parse(new InputSource(new StringReader(xmlresponse)));
      
      NodeList rsp_elem = doc.getElementsByTagName("error");    
      if(rsp_elem.getLength() > 0)
        throw new TwitterException(rsp_elem.item(0).getNodeValue());
     
      // Only the first child node of content is read; parseResponseContent instead coalesces and
      // joins every child.
      String twitlonger_message = doc.getElementsByTagName("content").item(0).getChildNodes().item(0).getNodeValue();
      t.message_id = doc.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue();
      t.message = twitlonger_message;
   
    } catch (Exception e) {      
      throw new TwitterException(e);
    }
  }
  
  public static String parseResponseContent(String xmlresponse) {
    try {
      DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
      dbfactory.setNamespaceAware(true);
      // Coalescing merges CDATA into the neighbouring text, and expanding entity references keeps
      // escaped characters as plain text, so the loop below sees the whole message.
      dbfactory.setCoalescing(true);
      dbfactory.setExpandEntityReferences(true);

      DocumentBuilder domparser = dbfactory.newDocumentBuilder();
     
      Document doc = domparser.parse(new InputSource(new StringReader(xmlresponse)));
      
      NodeList rsp_elem = doc.getElementsByTagName("error");    
      if(rsp_elem.getLength() > 0)
        throw new TwitterException(rsp_elem.item(0).getNodeValue());
     
      NodeList rsp_elem1 = doc.getElementsByTagName("content");
      StringBuffer res = new StringBuffer();
      // Concatenates the value of each child node of the first content element in document order.
      for(int x=0;x < rsp_elem1.item(0).getChildNodes().getLength();x++){
          res.append(rsp_elem1.item(0).getChildNodes().item(x).getNodeValue());
      }  
      
      String twitlonger_message = res.toString();
      UCLogger.i(TAG, "final Message: " + twitlonger_message);
      return twitlonger_message;
    } catch (Exception e) {      
      throw new TwitterException(e);
    }
  }
  
  @Override
  public String getServiceName() {
    return "Twitlonger";
  }

  /**
   * Titled error dialog whose single OK button dismisses it.
   */
  public static class TwitLongerErrorDialog extends AlertDialog {

    public TwitLongerErrorDialog(Context context, int res_message) {
      super(context);
      setTitle(context.getText(R.string.dialog_twitlonger_error_title));
      setMessage(context.getText(res_message));
      setButton(context.getText(R.string.general_ok), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
          dismiss();
        }
      });
    }

  }
  
  /**
   * Example: for "Long text ... tl.gd/abc" and link "tl.gd/abc", the text before the link ends
   * with " ... ", so that marker is returned. If the link is absent, the whole text is tested
   * instead.
   */
  private CharSequence getLinkPrefix(SpannableStringBuilder originalText, String link) {
    if (originalText == null || TextUtils.isEmpty(link)) {
      return "";
    }
    String text = originalText.toString();
    // find the link in the text
    int linkStartPosition = text.indexOf(link);
    if (linkStartPosition >= 0) { 
      // get the substring of the text up to the start of the link and see if it matches any of our supported prefixes
      text = text.substring(0, linkStartPosition);
    }
    for (int i=0; i<mSupportedPrefixes.length; i++) {
      if (text.endsWith(mSupportedPrefixes[i])) {
        return mSupportedPrefixes[i];
      }
    }
    return "";
  }
  
  /**
   * Returns the input when it is null, empty or not expandable; otherwise it returns a copy with
   * the shortened tail replaced.
   */
  public StringUrlSpan get(StringUrlSpan displayText) {
    String originalDisplayText = null;
    if (displayText != null) {
      originalDisplayText = displayText.toString();
    }
    if (!TextUtils.isEmpty(originalDisplayText)) {
      String expandedText = get(originalDisplayText);           
      if (!TextUtils.isEmpty(expandedText) && !expandedText.equals(originalDisplayText)) {
        // The short form of the link, used to locate where the shortened tail begins.
        String id = "tl.gd/" + getTwitlongerId(originalDisplayText);
        SpannableStringBuilder temp = new SpannableStringBuilder(displayText);
        // Example: if the display text is "RT: " followed by the start of the message,
        // replaceStart is 4.
        int replaceStart = temp.toString().indexOf(expandedText.substring(0, Math.min(24, expandedText.length())));  // try to match the expanded text by its first 24 characters
        if (replaceStart == -1) replaceStart = 0; // couldn't match it so its probably the same as the displayText
        // Including the marker makes the deletion below also remove, for example, " ... " before
        // the link.
        String link = getLinkPrefix(temp, id) + id;
        int replaceEnd = temp.toString().indexOf(link);
        // The shown text from replaceStart up to the link is taken to equal the start of the
        // expanded text. With replaceStart 4 and replaceEnd 40, the first 36 characters are
        // already shown, and the check keeps that offset within expandedText.
        if (replaceEnd != -1 && replaceEnd - replaceStart <= expandedText.length()) {
          // remove any spans which match the Twitlonger id pattern .. We'll replace the Twitlonger id with the original expanded text
          URLSpan[] spans = temp.getSpans(0, temp.length(), URLSpan.class);
          // Only the first URLSpan that matches the pattern is removed, so that its link does not
          // cover the replaced text.
          for (int i=0; i<spans.length; i++) {
            Matcher matcher = TwitlongerApi.TWITLONGER_PATTERN.matcher(spans[i].getURL());
            if (matcher.find()) {
              temp.removeSpan(spans[i]);
              break; // should only be one matching span
            }
          }
          temp.delete(replaceEnd, temp.length()); // delete the Twitlonger Id from the original displayText
          // Appends only the part of the message that is not already shown, starting at offset
          // replaceEnd - replaceStart.
          Spannable contents = new SpannableStringBuilder(expandedText.substring(replaceEnd - replaceStart)); // replace all the contents from where we deleted with the expanded text
          // The new text carries no spans, so mentions, hashtags and web URLs are linked again
          // here.
          MyLinkify.addLinks(contents, TwitterApiPlus.USER_MATCHER, "");
          MyLinkify.addLinks(contents, HashtagHelper.HASHTAG_MATCHER, "");
          MyLinkify.addLinks(contents, MyLinkify.WEB_URL_PATTERN, "");
          temp.append(contents);
        }
        // This runs even when the guard above skipped the replacement, so the result is then a
        // converted copy of the input.
        displayText = StringUrlSpan.fromSpannable(temp);
      }
    }
    return displayText;
  }
}

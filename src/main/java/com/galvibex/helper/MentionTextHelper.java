/*
 * Finds the word around a cursor position in text, bounded by spaces, @, # or %, and reports it in
 * a WordSpan with its bounds and bounding characters. It also swaps a view's input child for a
 * progress child while an UpdateFollowersTask runs. startRequest wraps the task so that its pre-
 * and post-execute steps call showRefreshProgress and hideRefreshProgress, then notifies an
 * optional Callback.
 */
package com.galvibex.helper;

import android.view.View;
import android.view.ViewGroup;

import com.galvibex.UberSocialApplication;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.service.UpdateFollowersTask;
import com.galvibex.net.interaction.TaskListener;
import com.galvibex.net.interaction.TaskParams;
import com.lantator.R;

public class MentionTextHelper {
    /**
     * These are the word boundaries for findWordAt. A returned word can begin with @, # or %,
     * because the separator found before the cursor is kept in the text.
     */
    private static char[] separators = new char[]{' ', '@', '#', '%'};

    private static boolean isSeparator(char c){
        boolean res = false;
        for(int i=0;i<separators.length;i++){
            if (c==separators[i]){
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Only the plain space character is stripped; tabs and newlines stay.
     */
    private static CharSequence trimSpaces(CharSequence body){
        if (body != null && body.length() != 0){
            while (body.length() > 0 && body.charAt(0) == ' '){
                body = body.subSequence(1, body.length());
            }
            while (body.length() > 0 && body.charAt(body.length() - 1) == ' '){
                body = body.subSequence(0, body.length() - 1);
            }
        }
        return body;

    }

    public static WordSpan findWordAt(CharSequence body, int loc){
        WordSpan res = null;
        if(body == null || body.length() == 0) {
            // Null or empty text yields a span whose bounds and separators are all null.
            res = new WordSpan(body, null, null, null, null);
        }else {
            CharSequence preguess = body.subSequence(0, loc);
            CharSequence postguess = body.subSequence(loc, body.length());

            Character fch = null;
            Character sch = null;

            int i;
            Integer lastSep = null;
            // search backward for separator
            for(i=preguess.length()-1;i>-1;i--) {
                Character ch = preguess.charAt(i);
                if (isSeparator(ch)){
                    // got it
                    lastSep = i;
                    fch = ch;
                    break;
                }
            }
            if (lastSep == null){
                // With no separator before loc, the word starts at index 0 and previousSeparator
                // stays null.
                lastSep = 0;
            }

            Integer nextSep = null;
            // search forward for separator
            for(i=0;i<postguess.length();i++) {
                Character ch = postguess.charAt(i);
                if (isSeparator(ch)){
                    // got it
                    nextSep = loc+i;
                    sch = ch;
                    break;
                }
            }
            if (nextSep == null){
                nextSep = body.length();
            }

            // lastSep points at the separator itself, so it is included. A leading space is then
            // dropped by trimSpaces, but start still marks the space. Example: for "a bc" with loc
            // 3, lastSep is 1 and " bc" becomes "bc".
            CharSequence word = body.subSequence(lastSep, nextSep);
            word = trimSpaces(word);

            return new WordSpan(word, lastSep, nextSep, fch, sch );
        }

        return res;
    }

    /**
     * Result of findWordAt. start and end are separator positions in the original text, not the
     * bounds of the trimmed text.
     */
    public static class WordSpan{
        public WordSpan(CharSequence word, Integer lastSep, Integer nextSep, Character fch, Character sch) {
            text = word;
            start = lastSep;
            end = nextSep;
            previousSeparator = fch;
            nextSeparator = sch;
        }

        public final CharSequence  text;
        public final Integer start;
        public final Integer end;
        public final Character previousSeparator;
        public final Character nextSeparator;
    }

    /**
     * Hides the R.id.item child and shows the R.id.refreshProgress child. Anything that is not a
     * ViewGroup, including null, is ignored, and so is a missing child.
     */
    public static void showRefreshProgress(View v) {
        if(v != null && v instanceof ViewGroup) {
            ViewGroup rootView = (ViewGroup)v;

            View input = rootView.findViewById(R.id.item);
            if (input != null)
                input.setVisibility(View.GONE);

            View progress = rootView.findViewById(R.id.refreshProgress);
            if (progress != null)
                progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverses showRefreshProgress, with the same tolerance for null views and missing children.
     */
    public static void hideRefreshProgress(View v) {
        if(v != null && v instanceof ViewGroup) {
            ViewGroup rootView = (ViewGroup)v;

            View input = rootView.findViewById(R.id.item);
            if (input != null)
                input.setVisibility(View.VISIBLE);

            View progress = rootView.findViewById(R.id.refreshProgress);
            if (progress != null)
                progress.setVisibility(View.GONE);
        }
    }



    /**
     * onSuccess runs after the task finishes; onError runs only when creating or starting the task
     * throws.
     */
    public static interface Callback  {
        public void onSuccess();
        public void onError(Exception e);
    };

    private static UberSocialApplication getApplication() {
        return UberSocialApplication.getInstance();
    }

    /**
     * Defaults: no account (null) and silent true.
     */
    public static UpdateFollowersTask startRequest(final TaskListener listener, final View v, final Callback callback) {
        return startRequest(listener, v, callback, null, true);
    }

    public static UpdateFollowersTask startRequest(final TaskListener listener, final View v, final Callback callback, TwitterAccount twitterAccount) {
        return startRequest(listener, v, callback, twitterAccount, true);
    }

    /**
     * Lets the caller choose silent; the account stays null.
     */
    public static UpdateFollowersTask startRequest(final TaskListener listener, final View v, final Callback callback, final boolean silent) {
        return startRequest(listener, v, callback, null, silent);
    }

    /**
     * Returns the started task, or null if building or executing it threw, in which case
     * callback.onError receives the exception. v and callback may both be null.
     */
    public static UpdateFollowersTask startRequest(final TaskListener listener, final View v, final Callback callback, TwitterAccount twitterAccount, final boolean silent) {
        UpdateFollowersTask task;
        try {
            task = new UpdateFollowersTask() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showRefreshProgress(v);
                }

                @Override
                protected void onPostExecute(String errorMsg) {
                    // The progress is hidden and onSuccess called whatever errorMsg holds; the
                    // message goes only to the superclass.
                    super.onPostExecute(errorMsg);
                    hideRefreshProgress(v);
                    if(callback != null) {
                        callback.onSuccess();
                    }
                }
            };
            // The listener and a TaskParams built from the application, the account and the silent
            // flag are handed to the task as its arguments.
            task.execute(listener, new TaskParams(getApplication(), twitterAccount, silent, true));

        } catch (Exception e) {
            if(callback != null) {
                callback.onError(e);
            }

            e.printStackTrace();

            task = null;
        }
        return task;
    }

}

/*
 * Supports autocompletion in a text editor and refreshes the sources of its suggestions.
 * extractWord finds the token around a cursor, bounded by the separators space, @, # and %. The
 * update methods run background work, either rebuilding the stored hashtag list from the cached
 * timeline or syncing friends or followers through SyncFriendsTask. While that work runs, a row's
 * item view is hidden and its progress view shown; afterwards they are restored and an
 * OnUpdateCompletedListener is notified. The cached TwitterApiPlus comes from the
 * UberSocialApplication singleton.
 */
package com.lantator.helper;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.lantator.R;
import com.lantator.UberSocialApplication;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.legacytasks.SyncFriendsTask;
import com.lantator.net.legacytasks.base.TaskParams;
import com.lantator.net.legacytasks.base.UIInteractionListener;

import java.util.ArrayList;

public class AutoCompleteHelper {
	
	/**
	 * Result of extractWord: the trimmed token, its untrimmed bounds in the source and the
	 * separator found at each end, or null where none was found. For empty input every field but
	 * text is null.
	 */
	public static class Word {
		public final CharSequence text;
		public final Integer startIndex;
		public final Integer endIndex;
		public final Character startSeparator;
		public final Character endSeparator;
		
		public Word(CharSequence text, Integer startIndex, Integer endIndex, Character startSeparator, Character endSeparator) {
			this.text = text;
			this.startIndex = startIndex;
			this.endIndex = endIndex;
			this.startSeparator = startSeparator;
			this.endSeparator = endSeparator;
		}
		
	}

	private static final String TAG = "AutoCompleteHelper";
	/**
	 * Word separators.
	 */
	private static char[] mSeparators = {' ', '@', '#', '%'}; 
	
	private static boolean isSeparator(char aChar) {
		for(int q = 0; q < mSeparators.length;q++ ) {
			if(aChar == mSeparators[q]) return true;
		}
		return false;
	}
	
	/**
	 * Strips only leading and trailing space characters, not tabs or newlines; null and empty
	 * input come back unchanged.
	 */
	private static CharSequence trimCharSequence(CharSequence aCharSequence) {
		
		CharSequence ret = aCharSequence;
		
		if(ret != null && ret.length() != 0) {
			while(ret.length() > 0 && ret.charAt(0) == ' ') {
				ret = ret.subSequence(1, ret.length());
			}
			while(ret.length() > 0 && ret.charAt(ret.length() - 1) == ' ') {
				ret = ret.subSequence(0, ret.length() - 1);
			}
		}
		return ret;
	}
	
	
	/**
	 * Extracts the word around the given cursor position. The word starts at the
	 * nearest separator left of the cursor and ends before the nearest separator
	 * right of it; surrounding spaces are trimmed.
	 * 
	 * @param aCharSequence text containing the word
	 * @param index cursor position
	 */
	public static Word extractWord(CharSequence aCharSequence, int index) {
		// index must be within 0..length, or subSequence throws.
		if(aCharSequence == null || aCharSequence.length() == 0) return new Word(aCharSequence, null, null, null, null);
		
		
		Integer wordStartPosition = null;
		Integer wordEndPosition = null;
		Character wordStartSeparator = null;
		Character wordEndSeparator = null;
		
		
		// Splitting at index puts the character at index in the right part, so a separator right
		// at the cursor ends the word there.
		CharSequence startNgram = aCharSequence.subSequence(0, index);
		CharSequence endNgram = aCharSequence.subSequence(index,
				aCharSequence.length());
		// search backwards for the word start
		int q;
		Character currentCharacter;
		for (q = startNgram.length() - 1; q > -1; q--) {
			currentCharacter = startNgram.charAt(q);
			if (isSeparator(currentCharacter)) {
				wordStartSeparator = currentCharacter;
				// The start is the separator's own index, so the separator stays inside the
				// subSequence taken below; trimming removes a space but keeps @ or #. Example: "hi
				// @bob" with index 7 gives separator '@' at 3, end 7 and text "@bob".
				wordStartPosition = q;
				break;
			}
		}
		
		if(wordStartPosition == null) wordStartPosition = 0;
		
		// search forwards for the word end
		for (q = 0; q < endNgram.length(); q++) {
			currentCharacter = endNgram.charAt(q);
			if (isSeparator(currentCharacter)) {
				wordEndSeparator = currentCharacter;
				// Adding index turns a position in endNgram into one in the whole text; the end
				// separator itself is left out of the word.
				wordEndPosition = index + q;
				break;			
			}
		}
		if(wordEndPosition == null) wordEndPosition = aCharSequence.length();
		
		
		CharSequence word = aCharSequence.subSequence(wordStartPosition,wordEndPosition );
		
		return new Word(trimCharSequence(word), wordStartPosition, wordEndPosition, wordStartSeparator, wordEndSeparator);
	}
	
	
	
	/**
	 * Puts a row into loading state: the item child is hidden and refreshProgress is shown. Null
	 * or non-ViewGroup views are ignored, and showItemContent does the reverse.
	 */
	public static void hideItemContent(View viewThatContainsItem) {
		if(viewThatContainsItem == null || !(viewThatContainsItem instanceof ViewGroup)) return;
		
		ViewGroup wrapped = (ViewGroup)viewThatContainsItem;
		View fView = wrapped.findViewById(R.id.item);
		if(fView != null) {
			fView.setVisibility(View.GONE);
		}
		fView = wrapped.findViewById(R.id.refreshProgress);
		if(fView != null) {
			fView.setVisibility(View.VISIBLE);
		}
	}
	
	public static void showItemContent(View viewThatContainsItem) {
		if(viewThatContainsItem == null || !(viewThatContainsItem instanceof ViewGroup)) return;
		
		ViewGroup wrapped = (ViewGroup)viewThatContainsItem;
		View fView = wrapped.findViewById(R.id.item);
		if(fView != null) {
			fView.setVisibility(View.VISIBLE);
		}
		fView = wrapped.findViewById(R.id.refreshProgress);
		if(fView != null) {
			fView.setVisibility(View.GONE);
		}
	}
	
	
	private static UberSocialApplication getApplication() {
		return UberSocialApplication.getApp(); 
	}
	
	
	private static TwitterApiPlus getApiPlus() {
		UberSocialApplication app = getApplication();
		return (app != null)?app.getCachedApi():null;
	}
	
	
	public static void updateHashtags(final View viewThatContainsItem, final OnUpdateCompletedListener listener) {
		// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker, so
		// views are touched only in the first and last.
		AsyncTask<View, Void, View> search = new AsyncTask<View, Void, View>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				hideItemContent(viewThatContainsItem);
			}
			
			
			protected View doInBackground(View... params) {
				// The view is passed through the task so that onPostExecute restores the same
				// view.
				View retVal = (params != null && params.length > 0)?params[0]:null;
				
				TwitterApiPlus twApiPlus = getApiPlus(); 
				
				if(twApiPlus != null) {
					// Clearing first makes the stored set exactly the hashtags of the current
					// cached timeline. With no API nothing changes, but the row is still restored
					// and onSuccess is still called.
					twApiPlus.clearHashTags();
					ArrayList<String> hashtags = HashtagHelper.extractHashtagsFromTimeline(twApiPlus.DBgetTimeline(-1,0));
					for(String hashTag : hashtags) {
						twApiPlus.insertHashTag(hashTag);
					}
					
				}
				return retVal;
			}

			/**
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
			public void onPostExecute(View viewThatContainsItem) {
				super.onPostExecute(viewThatContainsItem);
				showItemContent(viewThatContainsItem);
				if(listener != null) listener.onSuccess();
				
			}
		};
		search.execute(viewThatContainsItem);
	}
	
	
	private static TwitterAccount getSelectedAccount() {
		return getApiPlus().getAccount();
	}
	
	
	
	/**
	 * Defaults to a null account and a forced update.
	 */
	public static SyncFriendsTask updateFriends(
			final UIInteractionListener uiInteractionListener,
			final View viewThatContainsItem,
			final OnUpdateCompletedListener listener) {		
		return updateFriends(uiInteractionListener,viewThatContainsItem, listener, null, true);
	}
	
	public static SyncFriendsTask updateFriends(
			final UIInteractionListener uiInteractionListener,
			final View viewThatContainsItem,
			final OnUpdateCompletedListener listener, TwitterAccount account) {		
		return updateFriends(uiInteractionListener, viewThatContainsItem, listener, account, true);
	}
	
	public static SyncFriendsTask updateFriends(
			final UIInteractionListener uiInteractionListener,
			final View viewThatContainsItem,
			final OnUpdateCompletedListener listener, boolean forcedUpdate) {		
		return updateFriends(uiInteractionListener, viewThatContainsItem, listener, null, forcedUpdate);
	}
	
	/**
	 * Returns the started task so the caller can keep it. If creating or starting the task throws,
	 * onFailed is called and null is returned. onPostExecute calls onSuccess whatever its result
	 * string.
	 */
	public static SyncFriendsTask updateFriends(
			final UIInteractionListener uiInteractionListener,
			final View viewThatContainsItem,
			final OnUpdateCompletedListener listener, TwitterAccount account, boolean forcedUpdate) {
		SyncFriendsTask retVal = null;
		try {
			retVal = new SyncFriendsTask() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					hideItemContent(viewThatContainsItem);
				}
								
				@Override
				protected void onPostExecute(String param) {
					super.onPostExecute(param);	
					showItemContent(viewThatContainsItem);
					if(listener != null) listener.onSuccess();
					
				}
			};			
			// execute gets two arguments: the UI listener and a TaskParams carrying the
			// application, the account, forcedUpdate and a fixed true flag.
			retVal.execute(uiInteractionListener, new TaskParams(getApplication(), account, forcedUpdate, true));
		} catch (Exception e) {
			if(listener != null) listener.onFailed(e);
			e.printStackTrace();
			retVal = null;
		}
		return retVal;
		
	}
	
	
	/**
	 * Same pattern as updateFriends, but it passes only a TaskParams with the application and two
	 * fixed flags, and no UI listener or account.
	 */
	public static SyncFriendsTask updateFollowers(final View viewThatContainsItem, final OnUpdateCompletedListener listener) {
		SyncFriendsTask retVal = null;
		
		try {
			retVal = new SyncFriendsTask() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					hideItemContent(viewThatContainsItem);
				}
				
				
				@Override
				protected void onPostExecute(String param) {
					super.onPostExecute(param);
					showItemContent(viewThatContainsItem);
					if(listener != null) listener.onSuccess();
					
				}
			};	
			retVal.execute(new TaskParams(getApplication(), true, false));
		} catch (Exception e) {
			if(listener != null) listener.onFailed(e); 
			e.printStackTrace();
			retVal = null;
		}
		return retVal;
	}

	
	/**
	 * onSuccess fires after a task finishes; onFailed fires only when starting a friends or
	 * followers task throws, never from updateHashtags.
	 */
	public static interface OnUpdateCompletedListener {
		public void onSuccess();
		public void onFailed(Exception e);
	}
}

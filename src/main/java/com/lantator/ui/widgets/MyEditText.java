/*
 * An EditText for composing posts that tells listeners when the text grows and ends in "@" or "#",
 * or when a deletion leaves it empty. It refreshes a remaining-characters counter after each
 * change. The counter may be a TextView or an action bar MenuItem. Unless send-on-enter is
 * disabled in preferences, it also adjusts the keyboard's action so the enter key triggers send.
 */
package com.lantator.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.lantator.R;
import com.lantator.helper.UberSocialPreferences;

public class MyEditText extends EditText {
	
	/**
	 * Either a TextView or a MenuItem; a value of any other type is kept but never updated.
	 */
	private Object charCounterText=null;
	private boolean appendCharLeftText=false;
	
	private	OnATButtonListener myButtonATListener= null;
	private	OnHashButtonListener myButtonHashListener= null;
	private	OnEmptyTextFieldListener myButtonTextFieldListener= null;
	
	public abstract static class OnATButtonListener{
		public abstract void buttonPress(String val);
		
	}
	
	public void setATKeyListener(OnATButtonListener val){
		myButtonATListener=val;
		
	}
	
	
	public abstract static class OnHashButtonListener{
		public abstract void buttonPress(String val);
		
	}
	
	public void setHashKeyListener(OnHashButtonListener val){
		myButtonHashListener=val;
		
	}

	public abstract static class OnEmptyTextFieldListener{
		public abstract void emptyText();
		
	}
	
	public void setEmptyFieldListener(OnEmptyTextFieldListener val){
		myButtonTextFieldListener=val;		
	}
	
	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		prefs=new UberSocialPreferences(context);
		
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		prefs=new UberSocialPreferences(context);
	}

	public MyEditText(Context context) {
		super(context);
		
		prefs=new UberSocialPreferences(context);
	}

	@Override
	  public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
	    
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Exceptions from the listeners or the counter update are caught and dropped here, so they
        // do not propagate out of the text change.
        try{
        	// Looks only at the last character after the text grew, wherever the insertion
        	// happened. Typing "@" at the end fires, while typing elsewhere in a text that already
        	// ends in "@" fires again.
        	if(lengthAfter>lengthBefore && text.length()>0)
			if(text.subSequence(text.length()-1, text.length()).toString().equals("@")){
				Log.i("MyEditText", "AT Char detected");
				
				if(myButtonATListener!=null)
					myButtonATListener.buttonPress(text.subSequence(text.length()-1, text.length()).toString());
				
			}
        	if(lengthAfter>lengthBefore && text.length()>0)
			if(text.subSequence(text.length()-1, text.length()).toString().equals("#")){
				Log.i("MyEditText", "Hash detected");
				
				if(myButtonHashListener!=null)
					myButtonHashListener.buttonPress(text.subSequence(text.length()-1, text.length()).toString());
				
			}
        	
        	
        	// Fires only when a deletion leaves the text empty.
        	if(lengthBefore>lengthAfter && text.length()==0 )
				if(myButtonTextFieldListener!=null){
					Log.i("TweetEntryField", "Reset reply status");
					myButtonTextFieldListener.emptyText();		
				}
        	
        	
        	updateLengthCounter();
        }catch (Exception e) {
		}
        
		
	}
	
	
	public void updateLengthCounter() {
		// Remaining = 140 minus text length minus attachedMediaLength. For example, 100 characters
		// with 23 reserved for media leave 17. Negative results are displayed as they are, and the
		// <=140 check fails only when attachedMediaLength is negative.
		Integer length = 140 - getText().toString().length()-attachedMediaLength;
		if (charCounterText != null && length<=140) {
			if (charCounterText instanceof TextView) {
				((TextView) charCounterText).setText(length.toString()+(appendCharLeftText?" " + getContext().getText(R.string.info_chars_left):""));

			} else {
				if (charCounterText instanceof MenuItem) {
					((MenuItem) charCounterText).setTitle(length.toString()+(appendCharLeftText?" " + getContext().getText(R.string.info_chars_left):""));
				}
			}
		}
	}

	/**
	 * Characters reserved for attached media, assigned directly by callers; 0 by default.
	 */
	public int attachedMediaLength;
	
	public void setCharCounterText(Object charCounterText) {
		this.charCounterText = charCounterText;
	}
	
	
	public void setAppendCharLeftText(boolean appendCharLeftText) {
		this.appendCharLeftText = appendCharLeftText;
	}
	public boolean isAppendCharLeftText() {
		return appendCharLeftText;
	}
	
	 UberSocialPreferences prefs;
	
	public void moveCursorToTextEnd() {
		 setSelection(getText().length(), getText().length());
	}
	
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection ic = super.onCreateInputConnection(outAttrs);
 // Applies when no preferences exist or when send-on-enter is left enabled.
 if (prefs == null || !prefs.isDisableSendOnEnter()) {
        // The test matches any action value that shares a bit with IME_ACTION_SEND (4), such as
        // done (6) as well as send itself. The XOR clears exactly the action bits just read from
        // imeOptions before send is set.
        int imeActions = outAttrs.imeOptions&EditorInfo.IME_MASK_ACTION;
        if ((imeActions&EditorInfo.IME_ACTION_SEND) != 0) {
            // clear the existing action
            outAttrs.imeOptions ^= imeActions;
            // set the SEND action
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_SEND;
            
        }
        // Clearing IME_FLAG_NO_ENTER_ACTION lets the enter key carry the editor action instead of
        // being left without it.
        if ((outAttrs.imeOptions&EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
			}
		return ic;
    }
	
}

package com.lantator.helper;

import android.content.Context;
import android.util.DisplayMetrics;

import com.lantator.ui.widgets.MyEditText;

public class UIHelper 
{
	public static int DENSITY_LOW  =1;
	public static int DENSITY_MED  =2;
	public static int DENSITY_HIGH =3;

	
	/**
	 * Both values are computed on the first call and then kept for the life of the process. Later
	 * calls ignore ctx.
	 */
	private static String screenDensityPostfix = null;
	private static int screenDensityCache = -1;

	public static String screenDensityPostfix(Context ctx) {
		if (screenDensityPostfix == null) {
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			// The small tolerance around 1.0 keeps density 1.0 at "m_", while 1.5 gives "h_" and
			// 0.75 gives "l_".
			if (dm.density > 1.001) screenDensityPostfix = "h_";
			else if (dm.density < .99) screenDensityPostfix = "l_";
			else screenDensityPostfix = "m_";
		}
		return screenDensityPostfix;
	}

	public static int screenDensity(Context ctx) {
		if (screenDensityCache == -1) {
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			if (dm.density > 1.001) screenDensityCache = DENSITY_HIGH;
			else if (dm.density < .99) screenDensityCache = DENSITY_LOW;
			else screenDensityCache = DENSITY_MED;
		} 
		return screenDensityCache;
	}

	/**
	 * Adding 0.5 before truncating rounds positive results to nearest: 3 dp at density 1.5 gives
	 * (int) 5.0 = 5, not 4.
	 */
	public static int dpValueToPixels(Context ctx, int dpvalue) { 

		// Get the screen's density scale
		final float scale = ctx.getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (dpvalue * scale + 0.5f);
	}
	
	/**
	 * Insert a tweet text at the cursor position.
	 * Insert Tweet text has 2 steps.
	 * First it needs to get the text before the cursor and the text after the cursor.
	 * Second, insert texts before and text after back to the text box combining with tweet text.
	 * 
	 * @param textMessage Text input of the tweet.
	 * @param tweet Text to be inserted
	 * @param current Position at which the text is inserted
	 */
	public static void insertTweetText(MyEditText textMessage, String tweet, int current) {
		//Get the text before and after the insert position.
		CharSequence before = textMessage.getText().subSequence(0, current);
		// current must be between 0 and the text length, or subSequence throws. The cursor ends
		// after all text, not after the inserted part.
		CharSequence after = textMessage.getText().subSequence(current, textMessage.getText().length());
		
		//Combine the text, insert to the textbox and move the cursor to the end.
		textMessage.setText(before + tweet + after);
		textMessage.moveCursorToTextEnd();
	}

	
	/**
	 * Add the Tweet Text provided to the message box.  NOTE: adds to END of text
	 * 
	 * @param msgTxt EditText box that has the Tweet text in it.
	 * @param txtToAdd Text to append
	 * 
	 * @see MyEditText
	 */
	public static void addTweetText(MyEditText msgTxt, String txtToAdd){
		//Read the text 
		String text = msgTxt.getText() + txtToAdd;
		
		msgTxt.setText(text);
		// Keeps the cursor at the end of the combined text after setText.
		msgTxt.setSelection(msgTxt.length());
	}
}

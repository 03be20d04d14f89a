/*
 * Converts dp to pixels and edits the text of a MyEditText by inserting at a position or
 * appending.
 */
package com.galvibex.helper;

import android.content.Context;

import com.galvibex.ui.widgets.MyEditText;

public class ViewUtils {

	public static int MODE_ONE = 1;
	public static int MODE_TWO = 2;
	public static int MODE_THREE = 3;
	private static String cachedValue = null;
	private static int cachedIndex = -1;

	/**
	 * Converts dp to pixels.
	 */
	public static int dpToPx(Context context, int size) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5
		// px.
		return (int) (size * scale + 0.5f);
	}


	public static void insertTextAt(MyEditText editText, String text, int index) {
		// The index must lie between 0 and the text length, or subSequence throws.
		CharSequence beginString = editText.getText().subSequence(0, index);
		CharSequence endString = editText.getText().subSequence(index, editText.getText().length());
		editText.setText(beginString + text + endString);
		editText.afterTextInserted();
	}

	public static void appendText(MyEditText editText, String text) {
		editText.setText(editText.getText() + text);
		// Places the cursor after the appended text.
		editText.setSelection(editText.length());
	}
}

/*
 * Maps an error code to a dialog title string resource: 700 and 701 get their own titles, and
 * every other code gets the general error title.
 */
package com.galvibex.net;

import com.lantator.R;

public class ErrorTitleMapper
{
	public static int getTitleResId(int code)
	{
		int result;
		switch (code)
		{
			case 700:
				result = R.string.info_gps_no_signal_title;
				break;
			case 701:
				result = R.string.info_determine_location;
				break;
			default:
				result = R.string.dialogtitle_galvibex_error;
		}
		return result;
	}
}

/*
 * String helpers for display text. They decode a fixed set of named HTML entities through a static
 * lookup table, split text into fixed-width lines, cut long text with an ellipsis and capitalise
 * the first letter of each word. Every method is static. The only shared state is the entity
 * table, which is filled once when the class loads and is only read afterwards.
 */
package com.lantator.helper.util;

import java.util.HashMap;
import java.util.Iterator;

public class StringUtils {

	private StringUtils() {
	}

	/**
	 * Maps each entity name, including its & and ;, to the text that replaces it.
	 */
	private static HashMap<String, String> htmlEntityTable = new HashMap<String, String>();
	static {
		htmlEntityTable.put("&quot;", "\"");
		htmlEntityTable.put("&gt;", ">");
		htmlEntityTable.put("&lt;", "<");
		htmlEntityTable.put("&amp;", "&");
		htmlEntityTable.put("&nbsp;", " ");
		htmlEntityTable.put("&euro;", "\u20ac");
		htmlEntityTable.put("&agrave;", "\ufffd");
		htmlEntityTable.put("&Agrave;", "\ufffd");
		htmlEntityTable.put("&acirc;", "\ufffd");
		htmlEntityTable.put("&auml;", "\ufffd");
		htmlEntityTable.put("&Auml;", "\ufffd");
		htmlEntityTable.put("&Acirc;", "\ufffd");
		htmlEntityTable.put("&aring;", "\ufffd");
		htmlEntityTable.put("&Aring;", "\ufffd");
		htmlEntityTable.put("&aelig;", "\ufffd");
		htmlEntityTable.put("&AElig;", "\ufffd");
		htmlEntityTable.put("&ccedil;", "\ufffd");
		htmlEntityTable.put("&Ccedil;", "\ufffd");
		htmlEntityTable.put("&eacute;", "\ufffd");
		htmlEntityTable.put("&Eacute;", "\ufffd");
		htmlEntityTable.put("&egrave;", "\ufffd");
		htmlEntityTable.put("&Egrave;", "\ufffd");
		htmlEntityTable.put("&ecirc;", "\ufffd");
		htmlEntityTable.put("&Ecirc;", "\ufffd");
		htmlEntityTable.put("&euml;", "\ufffd");
		htmlEntityTable.put("&Euml;", "\ufffd");
		htmlEntityTable.put("&iuml;", "\ufffd");
		htmlEntityTable.put("&Iuml;", "\ufffd");
		htmlEntityTable.put("&ocirc;", "\ufffd");
		htmlEntityTable.put("&Ocirc;", "\ufffd");
		htmlEntityTable.put("&ouml;", "\ufffd");
		htmlEntityTable.put("&Ouml;", "\ufffd");
		htmlEntityTable.put("&oslash;", "\ufffd");
		htmlEntityTable.put("&Oslash;", "\ufffd");
		htmlEntityTable.put("&szlig;", "\ufffd");
		htmlEntityTable.put("&ugrave;", "\ufffd");
		htmlEntityTable.put("&Ugrave;", "\ufffd");
		htmlEntityTable.put("&ucirc;", "\ufffd");
		htmlEntityTable.put("&Ucirc;", "\ufffd");
		htmlEntityTable.put("&uuml;", "\ufffd");
		htmlEntityTable.put("&Uuml;", "\ufffd");
		htmlEntityTable.put("&copy;", "\u00a9");
		htmlEntityTable.put("&reg;", "\u00ae");
	}

	/**
	 * Replaces every known entity anywhere in source and returns the new string. start only limits
	 * where the quick checks look for & and ;. &amp; is skipped in the loop and replaced last, so
	 * "&amp;lt;" becomes "&lt;" and not "<". The loop stops early once no & remains at or after
	 * start. A null source throws NullPointerException.
	 */
	public final static String unescapeHTML(String source, int start) {

		if (source.indexOf("&", start) > -1) {
			// This checks only that some ; exists at or after start, not that it comes after the
			// &.
			if (source.indexOf(";", start) > 0) {

				Iterator<String> iter=htmlEntityTable.keySet().iterator();
				while(iter.hasNext()){
					String key=iter.next();
					if (key.equals("&amp;"))
						continue;
					source = source
							.replace(key, htmlEntityTable.get(key));
					if (source.indexOf("&", start) == -1)
						break;

				}
				source = source.replace("&amp;", "&");

			}
		}

		return source;
	}


	/**
	 * Splits s into chunks of length characters and ends each chunk with a newline, so "abcde"
	 * with 2 gives "ab\ncd\ne\n". A null s gives an empty string. length must be positive for i to
	 * advance.
	 */
	public static CharSequence wrapHTMLString(String s, int length)
	{
		String outs = "";
		if (s == null)
			return outs;

		for (int i = 0; i < s.length(); i = Math.min(i + length, s.length())) {
			outs += s.substring(i, Math.min(i + length, s.length())) + "\n";
		}

		return outs;
	}


	/**
	 * Text longer than length is cut to length-3 characters plus "...", so the result is exactly
	 * length long: "abcdefgh" with 6 gives "abc...". Shorter or equal text is returned unchanged.
	 */
	public static String cutString(String s, int length)
	{
		return s.length() > length?s.subSequence(0, length-3) + "..." : s;
	}

	/**
	 * Uppercases each letter that starts the string or follows whitespace. Other non-letters, such
	 * as digits or hyphens, clear the flag, so "x-ray 2nd" becomes "X-ray 2nd".
	 */
	public static String UppercaseFirstLetters(String str)
	{
		boolean prevWasWhiteSp = true;
		char[] chars = str.toCharArray();
		for ( int i = 0 ; i < chars.length ; i++ )
		{
			if ( Character.isLetter( chars[i] ) )
			{
				if ( prevWasWhiteSp )
				{
					chars[i] = Character.toUpperCase( chars[i] );
				}
				prevWasWhiteSp = false;
			}
			else
			{
				prevWasWhiteSp = Character.isWhitespace( chars[i] );
			}
		}

		return new String( chars );
	}
}

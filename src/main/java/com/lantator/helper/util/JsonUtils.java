/*
 * Reads one key of a JSONObject as text, and returns null when the key is absent.
 */
package com.lantator.helper.util;

import org.json.JSONObject;

public class JsonUtils {

	public static String jsonGet(String key,JSONObject jsonObj)
	{
		Object temp = jsonObj.opt(key);
		return temp == null? null : temp.toString();			
	}


}

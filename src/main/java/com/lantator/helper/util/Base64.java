package com.lantator.helper.util;

/**
 * Base64 without line breaks, over android.util.Base64 (NO_WRAP).
 */
public class Base64 {

    public static String encode(String text) {
        return encode(text.getBytes());
    }

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.NO_WRAP);
    }
}

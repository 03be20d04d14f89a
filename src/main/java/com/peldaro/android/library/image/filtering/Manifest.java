/*
 * Holds constant permission name strings, grouped in the nested permission class so callers refer
 * to them as Manifest.permission plus the constant name.
 */
package com.peldaro.android.library.image.filtering;

public final class Manifest
{
    public static final class permission
    {
        public static final String DIRECT_MESSAGES="com.ubersocial.PERMISSIONS.DIRECT_MESSAGES";
        public static final String READ_MENTIONS="com.ubersocial.PERMISSIONS.READ_MENTIONS";
        public static final String READ_TWEETS="com.ubersocial.PERMISSIONS.READ_TWEETS";
        public static final String UNREAD_STATUS="com.ubersocial.PERMISSIONS.UNREAD_STATUS";
    }
}

/*
 * Thin wrappers over the default SharedPreferences for boolean and int values, overloaded by type.
 * Writes use apply, which updates the in-memory values at once and saves to disk later, so a read
 * right after a write sees the new value. A key must always be read with the type it was written
 * with, because SharedPreferences throws ClassCastException otherwise.
 */
package com.selsaro.restforwardtosms.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class SettingsHelper {

    /**
     * Default for "maxMsgLen", used while nothing is stored yet.
     */
    public static final int MAX_MSG_LENGTH_DEFAULT=160;

    public static void setDefaults(String key, boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void setDefaults(String key, int value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static boolean getDefaults(String key, boolean defaultValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static int getDefaults(String key, int defaultValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }
}

/*
 * Wraps one private Android SharedPreferences file in static typed read and write methods. Each
 * writer gets a fresh editor, puts one value and calls apply, which updates memory at once and
 * writes to disk in the background. Each reader returns the stored value or the caller's default.
 * The SharedPreferences object is opened lazily on the first call with a non-null context and
 * cached in a static field that all later calls share.
 */
package com.obvidor.nimbus.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

public final class SharedPreferencesManager {

    /**
     * Every method reads and writes this one file, so changing the name leaves values saved under
     * the old name unread.
     */
    private static final String SHARED_PREFS_NAME = "dreamz";
    private static SharedPreferences sharedPreferences;

    private SharedPreferencesManager() {}

    // Write Method
    public static boolean writeString(@NonNull final Context context, final String key, final String value) {
        // A null context writes nothing and returns false; true only means apply was called, not
        // that the disk write has finished.
        if (context == null) {
            return false;

        } else {
            getSharedPreferencesEditor(context).putString(key, value).apply();
            return true;
        }
    }

    public static boolean writeInt(@NonNull final Context context, final String key, final int value) {
        if (context == null) {
            return false;

        } else {
            getSharedPreferencesEditor(context).putInt(key, value).apply();
            return true;
        }
    }

    public static boolean writeBoolean(@NonNull final Context context, final String key, final boolean value) {
        if (context == null) {
            return false;

        } else {
            getSharedPreferencesEditor(context).putBoolean(key, value).apply();
            return true;
        }
    }

    public static boolean writeLong(@NonNull final Context context, final String key, final long value) {
        if (context == null) {
            return false;

        } else {
            getSharedPreferencesEditor(context).putLong(key, value).apply();
            return true;
        }
    }

    public static boolean writeFloat(@NonNull final Context context, final String key, final float value) {
        if (context == null) {
            return false;

        } else {
            getSharedPreferencesEditor(context).putFloat(key, value).apply();
            return true;
        }
    }

    //Read method
    public static String getString(@NonNull final Context context, final String key, final String defaultValue) {
        // A null context returns defaultValue instead of throwing, the same as when the key is
        // absent.
        if (context == null) {
            return defaultValue;

        } else {
            // If the key holds a value of another type, SharedPreferences throws
            // ClassCastException rather than returning the default; the other typed getters behave
            // the same way.
            return getSharedPreferences(context).getString(key,defaultValue);
        }
    }

    public static int getInt(@NonNull final Context context, final String key, final int defaultValue) {
        if (context == null) {
            return defaultValue;

        } else {
            return getSharedPreferences(context).getInt(key,defaultValue);
        }
    }

    public static long getLong(@NonNull final Context context, final String key, final long defaultValue) {
        if (context == null) {
            return defaultValue;

        } else {
            return getSharedPreferences(context).getLong(key,defaultValue);
        }
    }

    public static float getFloat(@NonNull final Context context, final String key, final float defaultValue) {
        if (context == null) {
            return defaultValue;

        } else {
            return getSharedPreferences(context).getFloat(key,defaultValue);
        }
    }

    public static boolean getBoolean(@NonNull final Context context, final String key, final boolean defaultValue) {
        if (context == null) {
            return defaultValue;

        } else {
            return getSharedPreferences(context).getBoolean(key,defaultValue);
        }
    }

    private static SharedPreferences getSharedPreferences(@NonNull final Context context) {
        if (context == null) {
            return null;

        } else {
            // Once cached, the instance is reused, so a context passed on a later call only takes
            // part in the null check.
            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            }
            return sharedPreferences;
        }
    }

    private static SharedPreferences.Editor getSharedPreferencesEditor(@NonNull final Context context) {
        // A new Editor is created on each call, so every write method applies exactly one change.
        return (context == null) ? null : getSharedPreferences(context).edit();
    }
}

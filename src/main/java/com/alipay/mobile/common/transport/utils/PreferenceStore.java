/*
 * Wraps one private SharedPreferences file with typed long and int reads and writes, each fetching
 * the file from the given Context per call.
 */
package com.alipay.mobile.common.transport.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's SharedPreferences file; values absent from it read as 0.
 */
public final class PreferenceStore {
    private static final String FILE_NAME = "transport_resource_config";

    private PreferenceStore() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key) {
        return preferences(context).getLong(key, 0L);
    }

    public static int getInt(Context context, String key) {
        return preferences(context).getInt(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        // apply() updates memory at once and disk in the background, so a later read in this
        // process sees the value but a crash right after may lose it.
        preferences(context).edit().putLong(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static void remove(Context context, String key) {
        // After removal a read gives 0 again, the same as a key never stored.
        preferences(context).edit().remove(key).apply();
    }
}

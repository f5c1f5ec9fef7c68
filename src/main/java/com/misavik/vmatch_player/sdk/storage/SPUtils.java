/*
 * Boolean flags kept in one private preferences file, which is looked up from the given context on
 * every call.
 */
package com.misavik.vmatch_player.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 库自己的 SharedPreferences
 */
public class SPUtils {
    private static final String NAME = "vmatch_player";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return preferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply() writes to disk in the background, but the next getBoolean already sees the new
        // value.
        preferences(context).edit().putBoolean(key, value).apply();
    }
}

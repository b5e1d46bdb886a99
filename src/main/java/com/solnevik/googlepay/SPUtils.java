/*
 * Stores strings in the app-private SharedPreferences file "SolneVik"; putString uses apply, which
 * updates memory at once and writes to disk later.
 */
package com.solnevik.googlepay;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {
    public static final String NAME = "SolneVik";
    private final SharedPreferences sp;

    public SPUtils(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }
}

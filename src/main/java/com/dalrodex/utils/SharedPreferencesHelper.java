package com.dalrodex.utils;

import android.content.SharedPreferences;

/** Saves in the background with {@link SharedPreferences.Editor#apply()}. */
public class SharedPreferencesHelper implements ISharedPreferencesHelper {

    @Override
    public void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}

package com.dalrodex.utils;

import android.content.SharedPreferences;

/** Saves a SharedPreferences editor's changes. */
public interface ISharedPreferencesHelper {

    void apply(SharedPreferences.Editor editor);
}

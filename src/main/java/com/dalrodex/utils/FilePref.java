package com.dalrodex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Named preferences of the application, kept in its SharedPreferences of that name. Getters take
 * boxed defaults, which may be null.
 */
public class FilePref {

    /** A string set entry that cannot be stored (a null entry). */
    public static class InvalidSetEntryException extends Exception {
        public InvalidSetEntryException(String message) {
            super(message);
        }
    }

    private final SharedPreferences mPrefs;

    public FilePref(Context context, String name) {
        this(context, name, false);
    }

    /**
     * @param multiProcess true when other processes of the application write the same file
     */
    public FilePref(Context context, String name, boolean multiProcess) {
        mPrefs = context.getSharedPreferences(name,
                multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return mPrefs.contains(key);
    }

    public Integer getInt(String key, Integer defValue) {
        return mPrefs.contains(key) ? Integer.valueOf(mPrefs.getInt(key, 0)) : defValue;
    }

    public long getLong(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public Long getLong(String key, Long defValue) {
        return mPrefs.contains(key) ? Long.valueOf(mPrefs.getLong(key, 0L)) : defValue;
    }

    public Boolean getBoolean(String key, Boolean defValue) {
        return mPrefs.contains(key) ? Boolean.valueOf(mPrefs.getBoolean(key, false)) : defValue;
    }

    public Float getFloat(String key, Float defValue) {
        return mPrefs.contains(key) ? Float.valueOf(mPrefs.getFloat(key, 0f)) : defValue;
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    /** A copy that the caller may change; empty when the key is not set. */
    public Set<String> getStringSet(String key) {
        Set<String> stored = mPrefs.getStringSet(key, null);
        return stored == null ? new HashSet<String>() : new HashSet<String>(stored);
    }

    public Editor edit() {
        return new Editor(mPrefs.edit());
    }

    public static class Editor {
        private final SharedPreferences.Editor mEditor;

        Editor(SharedPreferences.Editor editor) {
            mEditor = editor;
        }

        public Editor putInt(String key, int value) {
            mEditor.putInt(key, value);
            return this;
        }

        public Editor putLong(String key, long value) {
            mEditor.putLong(key, value);
            return this;
        }

        public Editor putBoolean(String key, boolean value) {
            mEditor.putBoolean(key, value);
            return this;
        }

        public Editor putFloat(String key, float value) {
            mEditor.putFloat(key, value);
            return this;
        }

        public Editor putString(String key, String value) {
            mEditor.putString(key, value);
            return this;
        }

        public Editor putStringSet(String key, Set<String> values) throws InvalidSetEntryException {
            if (values.contains(null)) {
                throw new InvalidSetEntryException("A string set entry of " + key + " is null");
            }
            mEditor.putStringSet(key, new HashSet<String>(values));
            return this;
        }

        public boolean commit() {
            return mEditor.commit();
        }
    }
}

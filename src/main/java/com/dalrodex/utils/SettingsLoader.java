package com.dalrodex.utils;

/** Reads the game's settings by key; a missing or bad value gives the default. */
public interface SettingsLoader {

    String readString(String key, String defaultValue);

    boolean readBoolean(String key, boolean defaultValue);

    int readInt(String key, int defaultValue);

    long readLong(String key, long defaultValue);

    float readFloat(String key, float defaultValue);

    boolean isUsingExternalSettings();
}

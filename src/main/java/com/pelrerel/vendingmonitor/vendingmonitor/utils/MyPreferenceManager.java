/*
 * Wraps one SharedPreferences file, "vending_monitoring", behind a process-wide singleton.
 * getPrefManager creates the instance on its first call and returns that same instance afterwards.
 * Setters share one editor and save with apply, while getters read with the caller's defaults.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyPreferenceManager {

    private static MyPreferenceManager instance;

    public static final String PREF_NAME = "vending_monitoring";
    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    public static int PREF_MODE = 0;

    SharedPreferences pref;
    Context context;
    SharedPreferences.Editor editor;

    public MyPreferenceManager(Context context) {
        this.context = context;
        pref = this.context.getSharedPreferences(PREF_NAME, PREF_MODE);
        editor = pref.edit();
    }

    /**
     * Only the first caller's context is used, and it is converted to the application context so
     * the singleton does not keep an activity alive.
     */
    public static MyPreferenceManager getPrefManager(Context context) {
        if (instance == null) {
            instance = new MyPreferenceManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Loads defaults from the given XML resource into this same file; readAgain true re-reads it
     * on each call, but keys that already have values keep them.
     */
    public void setDefaultValues(int resid) {
        PreferenceManager.setDefaultValues(this.context,
                PREF_NAME,
                PREF_MODE,
                resid,
                true);
    }

    public void setString(String key, String value) {
        editor.putString(key, value);
        editor.apply();
    }

    public String getString(String key, String def) {
        return pref.getString(key, def);
    }

    public String getString(String key) {
        return pref.getString(key, "");
    }

    public void setInt(String key, int value) {
        editor.putInt(key, value);
        editor.apply();
    }

    public int getInt(String key, int def) {
        return pref.getInt(key, def);
    }

    public void setBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return pref.getBoolean(key, def);
    }

    /**
     * Only stages the removal on the shared editor; it reaches storage with the next apply or
     * commit, such as a later set call.
     */
    public SharedPreferences.Editor remove(String key) {
        return editor.remove(key);
    }

    /**
     * Uses commit, so the clear is written synchronously before returning, unlike the setters'
     * apply.
     */
    public void clear() {
        editor.clear();
        editor.commit();
    }
}

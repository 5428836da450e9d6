/*
 * Hands out Android SharedPreferences from an injectable singleton. Both methods use the context
 * returned by MainApplication.getAppContext(): one opens a named preferences file with the given
 * mode, and the other returns the app's default preferences.
 */
package com.apple.fashion.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.apple.fashion.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for retrieving SharedPreferences
 */
@Singleton
public class SharedPreferencesFactory {

	@Inject
	public SharedPreferencesFactory() {}

    public SharedPreferences getSharedPreferences(String name, int mode) {
        return MainApplication.getAppContext().getSharedPreferences(
                name,
                mode
        );
    }

    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager() {
        return PreferenceManager.getDefaultSharedPreferences(
                MainApplication.getAppContext()
        );
    }

}

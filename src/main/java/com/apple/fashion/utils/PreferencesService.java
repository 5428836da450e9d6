/*
 * Wraps the default SharedPreferences, which are fetched from the factory on first use and then
 * cached. Each accessor takes a string resource ID and resolves it to the key name through the
 * application context.
 */
package com.apple.fashion.utils;

import android.content.SharedPreferences;

import com.apple.fashion.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferencesService {

    private SharedPreferencesFactory _sharedPreferencesFactory;
    private SharedPreferences _sharedPreferences = null;

    @Inject
    public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    public SharedPreferences getSharedPreferences() {
        // Lazy, so the factory is not touched until a preference is first read, written or
        // listened to.
        if (_sharedPreferences == null )
            _sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
        return _sharedPreferences;
    }

    public void setBoolean(int preferenceKey, boolean newValue) {
        String key = MainApplication.getAppContext().getString(preferenceKey);
        // apply() commits asynchronously, so the write does not block the caller.
        getSharedPreferences().edit().putBoolean(key, newValue).apply();
    }

    public Boolean getBoolean(int preferenceKey) {
        // Stays null when the key is absent, so callers can tell an unset value from false. The
        // false default below is never used, because contains is checked first.
        Boolean result = null;
        String key = MainApplication.getAppContext().getString(preferenceKey);
        if (getSharedPreferences().contains(key))
            result = getSharedPreferences().getBoolean(key, false);
        return result;
    }

    public boolean getBoolean(int preferenceKey, boolean defaultWhenMissing) {
        String key = MainApplication.getAppContext().getString(preferenceKey);
        // The primitive overload returns defaultWhenMissing instead of null when the key is
        // absent.
        return getSharedPreferences().getBoolean(key, defaultWhenMissing);
    }

    public void registerOnChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }
}

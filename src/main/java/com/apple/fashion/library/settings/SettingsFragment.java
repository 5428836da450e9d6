/*
 * Settings screen built from the preferences XML. onCreate finds the analytics and
 * storage-location entries and hides each one when its condition fails. It also subscribes to the
 * storage-changed signal, and onDestroy removes that subscription. refreshUi sets the storage
 * entry's summary and enabled state, and it runs once when the activity is created and again on
 * every storage change. Tapping the storage entry opens a StorageSelectorFragment dialog, and only
 * one is open at a time.
 */
package com.apple.fashion.library.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.StorageLocation;
import com.apple.fashion.utils.StorageUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Fragment representing Settings screen. Lists settings items with some subfragments
 * like {@link StorageSelectorFragment} on click items.
 */
public class SettingsFragment extends PreferenceFragment {

    @Inject
    SettingsService _settingsService;
    @Inject
    StorageUtils _storageUtils;
    @Inject
    FileUtils _fileUtils;

    private Preference _analyticsEnabledPreference = null;
    private Preference _storageLocationPreference = null;

    /**
     * Default constructor.
     */
    public SettingsFragment() {
        // Injection happens in the constructor so the three injected fields are set before
        // onCreate reads them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.preferences);

        _analyticsEnabledPreference =
                findPreference(getResources().getString(R.string.pref_analytics_enabled_key));
        _storageLocationPreference =
                findPreference(getResources().getString(R.string.pref_storage_location_key));

        // Show the analytics preference only when the opt-in dialog setting is on.
        Boolean showOptIn = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // A missing setting comes back as null and counts as off. The null check must come first,
        // because unboxing null in !showOptIn would throw.
        if (showOptIn == null || !showOptIn) {
            getPreferenceScreen().removePreference(_analyticsEnabledPreference);
        }

        // Hide if no external storages are available.
        if (_storageUtils.getExternalStorageDirs().isEmpty()) {
           getPreferenceScreen().removePreference(_storageLocationPreference);
        }

        // The handler is a field that is set when the fragment is constructed, so it is never null
        // here. onDestroy must remove it, or the signal would keep calling refreshUi on a dead
        // fragment.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onDestroy() {
        _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The UI is refreshed here rather than in onCreate, because the isAdded check in refreshUi
        // needs the fragment to be attached.
        refreshUi();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == _storageLocationPreference) {
            String storageSelectorTag = "storageSelectorFragmentTag";
            // The tag lookup stops a second dialog from opening on a repeated tap.
            // executePendingTransactions commits the show at once, so the very next click already
            // finds the tag.
            if (getFragmentManager().findFragmentByTag(storageSelectorTag) == null) {
                new StorageSelectorFragment().show(getFragmentManager(), storageSelectorTag);
                getFragmentManager().executePendingTransactions();
            }
        }

        // Returning false lets the default preference click handling go on.
        return false;
    }

    /**
     * Updates the Settings Fragment Views
     */
    private void refreshUi() {
        // Storage changes can be dispatched while the fragment is detached, and getResources would
        // throw then, so the method does nothing in that case.
        if (isAdded()) {
            final StorageLocation storageLocation =
                    _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
            // If the selected volume id maps to no known location, the summary and enabled state
            // are left unchanged.
            if (storageLocation != null) {
                // The summary depends on whether the location is internal, writable or read-only.
                if (storageLocation.isInternal()) {
                    _storageLocationPreference.setSummary(R.string.pref_storage_location_summary_internal);
                } else if (storageLocation.canWrite()) {
                    _storageLocationPreference.setSummary(String.format(
                            getResources().getString(R.string.pref_storage_location_summary),
                            _fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).first,
                            _fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).second
                    ));
                } else {
                    _storageLocationPreference.setSummary(R.string.pref_storage_location_summary_read_only);
                }

                List<File> externalDirs = _storageUtils.getExternalStorageDirs();
                // Null entries are dropped so that only real directories count toward the check
                // below.
                externalDirs.removeAll(Collections.singleton(null));

                // Disable selection when internal storage is selected and there are no external locations.
                _storageLocationPreference.setEnabled(
                        externalDirs.size() > 0 || !storageLocation.isInternal());
            }
        }
    }

    /**
     * Listen for storage changes and update Views accordingly.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void signalArg) {
            // Re-reads the storage state and updates the summary on every storage change.
            refreshUi();
        }
    };
}

/*
 * Keeps a list of storage locations and the user's chosen volume, and signals listeners when
 * either changes. The list holds the app's primary external files directory plus any writable
 * directories found on volumes named by the SECONDARY_STORAGE and EXTERNAL_STORAGE2 environment
 * variables. When an activity resumes, a broadcast receiver for media mount and removal events is
 * registered and the list is rebuilt; when an activity pauses, the receiver is removed. The chosen
 * volume id and its capacity are cached in fields and saved in the "StoragePrefs" preferences.
 * Each rebuild dispatches the storage-changed signal, and so does any change to the saved id.
 */
package com.apple.fashion.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.apple.fashion.MainApplication;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

// Tracks the available storage locations and the user's selected one
@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Field initializers run before this body, so both handlers already exist when they are added.
     * The injected fields are still null here, so nothing in the constructor may reach
     * refreshLocations.
     */
    @Inject
    public StorageUtils(SharedPreferencesFactory sharedPreferencesFactory, BackgroundExecutor backgroundExecutor,
                         SignalFactory signalFactory, ActivityLifecycleService activityLifecycleService)
    {
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
        activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);

        _sharedPreferences = sharedPreferencesFactory.getSharedPreferences("StoragePrefs", Context.MODE_PRIVATE);
        _sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        _storageChangedSignal = signalFactory.createSignal();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only the volume-id key triggers the signal; saving a new capacity does not notify
        // listeners.
        if (key.equals(_PREF_KEY))
        {
            _storageChangedSignal.dispatch(null);
        }
    }

    public Signal<Void> getStorageChangedSignal()
    {
        return _storageChangedSignal;
    }

    public void setSelectedLocationVolumeId(String volumeId)
    {
        // The write is skipped when the id equals the cached one. A null id removes the key, so a
        // later read falls back to "internal".
        if (_selectedId == null || !_selectedId.equals(volumeId))
        {
            _selectedId = volumeId;
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            if (volumeId != null)
                editor.putString(_PREF_KEY, volumeId);
            else
                editor.remove(_PREF_KEY);
            editor.apply();
        }
    }

    public String getSelectedLocationVolumeId()
    {
        // Loaded lazily from preferences. If nothing is stored, the default is "internal", and
        // that value is then cached.
        if (_selectedId == null)
            _selectedId = _sharedPreferences.getString(_PREF_KEY, "internal");
        return _selectedId;
    }

    public void setSelectedLocationCapacity(Long capacity)
    {
        if (_selectedCapacity == null || !_selectedCapacity.equals(capacity))
        {
            _selectedCapacity = capacity;
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            if (capacity != null)
                editor.putLong(_SELECTED_STORAGE_CAPACITY_KEY, capacity);
            else
                editor.remove(_SELECTED_STORAGE_CAPACITY_KEY);
            editor.apply();
        }
    }

    public long getSelectedLocationCapacity()
    {
        if (_selectedCapacity == null)
            _selectedCapacity = _sharedPreferences.getLong(_SELECTED_STORAGE_CAPACITY_KEY, 0);
        return _selectedCapacity;
    }

    /**
     * The list is built on first use. The returned object is the live list, which refreshLocations
     * clears and refills in place, so callers see later refreshes.
     */
    public synchronized List<StorageLocation> getLocations()
    {
        if (_locations == null)
            refreshLocations();

        return _locations;
    }

    public synchronized StorageLocation getLocation(String volumeId)
    {
        // Objects.equal lets a null id match a location whose volume id is null; the method
        // returns null when nothing matches.
        for (StorageLocation location : getLocations())
            if (Objects.equal(location.getVolumeId(), volumeId))
                return location;

        return null;
    }

    /**
     * Returns one entry per raw path, in order, and each entry is null when that path is unusable.
     * Callers must therefore skip nulls, as refreshLocations does.
     */
    public List<File> getExternalStorageDirs()
    {
        List<String> rawStoragePaths = new ArrayList<>();
        List<File> results = new ArrayList<>();

        String rawSecondaryStorage = _deviceUtils.getEnv("SECONDARY_STORAGE");
        if (!Strings.isNullOrEmpty(rawSecondaryStorage))
            rawStoragePaths.addAll(Arrays.asList(rawSecondaryStorage.split(File.pathSeparator)));

        String externalStorage2 = _deviceUtils.getEnv("EXTERNAL_STORAGE2");
        if (!Strings.isNullOrEmpty(externalStorage2))
            rawStoragePaths.add(externalStorage2);

        for (String path : rawStoragePaths)
        {
            File baseDir = _fileUtils.createFile(path);
            // Each root maps to <root>/Android/data/<application id>/files, the app's own
            // directory on that volume.
            File testDir = _fileUtils.buildPath(baseDir, "Android", "data", _deviceUtils.getApplicationId(), "files");
            File existingDir = _fileUtils.ensureDirExists(testDir);

            // A directory is kept only for the primary user and only when it can be written to;
            // otherwise a null keeps the position in the list.
            if (_deviceUtils.isPrimaryUser() && _fileUtils.canWriteCompat(existingDir))
                results.add(existingDir);
            else
                results.add(null);
        }

        return results;
    }

    private void monitorStorage()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        // The media broadcasts carry file: data URIs, so the filter must name that scheme or none
        // of these actions would match.
        intentFilter.addDataScheme("file");
        _context.registerReceiver(_storageReceiver, intentFilter);
        // Rebuilding right away catches mounts and removals that happened while the receiver was
        // not registered.
        refreshLocations();
    }

    private void stopMonitoringStorage()
    {
        try
        {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // for example when a pause arrives without a matching resume.
            _context.unregisterReceiver(_storageReceiver);
        }
        catch (IllegalArgumentException e)
        {
            // The receiver wasn't registered.
        }
    }

    private synchronized void refreshLocations()
    {
        if (_locations == null)
            _locations = new ArrayList<>();

        // Clearing and refilling the same list object keeps references already handed out by
        // getLocations valid.
        _locations.clear();

        File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
        // The primary external files directory, if present, always goes first in the list.
        if (externalFilesDir != null)
            _locations.add(_storageLocationFactory.createStorageLocation(externalFilesDir));

        for (File file : getExternalStorageDirs())
        {
            if (file != null)
            {
                StorageLocation storageLocation = _storageLocationFactory.createStorageLocation(file);
                if (storageLocation != null)
                    _locations.add(storageLocation);
            }
        }

        String selectedLocationVolumeId = getSelectedLocationVolumeId();
        StorageLocation selectedLocation = getLocation(selectedLocationVolumeId);
        // If the saved volume is not among the mounted ones, a placeholder is built from its id
        // and saved capacity. This keeps the chosen volume in the list even while it is absent.
        if (selectedLocation == null)
            _locations.add(_storageLocationFactory.createStorageLocation(selectedLocationVolumeId, getSelectedLocationCapacity()));

        // Listeners are notified after every rebuild, whether or not the contents changed.
        _storageChangedSignal.dispatch(null);
    }

    /**
     * Each matching media event rebuilds the list. refreshLocations is synchronized, so this
     * cannot overlap a rebuild started from getLocations.
     */
    private BroadcastReceiver _storageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            DpsLog.d(DpsLogCategory.UTILS, "Storage intent: %s for %s", intent.getAction(), intent.getData());
            refreshLocations();
        }
    };

    private List<StorageLocation> _locations = null;
    Context _context = MainApplication.getAppContext();

    private String _selectedId = null;
    private Long _selectedCapacity = null;
    private SharedPreferences _sharedPreferences = null;
    private static final String _PREF_KEY = "selectedStorageId";
    private static final String _SELECTED_STORAGE_CAPACITY_KEY = "selectedStorageCapacity";

    /**
     * Resume and pause are paired, so the receiver is registered only while an activity is in the
     * foreground.
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity)
        {
            monitorStorage();
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity)
        {
            stopMonitoringStorage();
        }
    };

    private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

    @Inject DeviceUtils _deviceUtils;
    @Inject FileUtils _fileUtils;
    @Inject StorageLocationFactory _storageLocationFactory;
}

/*
 * Holds device, display, version and memory queries behind one injected singleton. The
 * shared-preferences factory and the Resources object are set by the injection adapter after
 * construction, so they are null on an instance made with plain new. Several values are cached in
 * fields after the first call: the device id, the loaded version properties, and the last measured
 * portrait and landscape sizes. Orientation work combines current screen size and rotation with
 * the configuration, and requested orientations are applied on the UI thread.
 */
package com.apple.fashion.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Process;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.SupportedOrientations;
import com.apple.fashion.model.Orientation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeviceUtils {
    /**
     * Used only by getDeviceId to reach the "DevicePrefs" store.
     */
    @Inject SharedPreferencesFactory _sharedPreferencesFactory;
    /**
     * Supplies the configuration for getDefaultOrientation and the raw version resource for
     * readVersionProperty.
     */
    @Inject Resources _resources;

    /**
     * Each profile carries an upper memory bound in MB; HIGH uses Integer.MAX_VALUE so that no
     * bound applies.
     */
    public enum MemoryProfile {
        LOW (180),
        MEDIUM (240),
        HIGH (Integer.MAX_VALUE);
        private final int _maxMemoryMB;

        MemoryProfile(int maxMemoryMB) {
            _maxMemoryMB = maxMemoryMB;
        }
    }

    private MemoryProfile _memoryProfile = null;
    /**
     * Cached device id; once set, it is returned without reading preferences again.
     */
    private String _id = null;
    /**
     * Loaded on the first successful readVersionProperty; stays null after a load failure, so the
     * next call tries again.
     */
    private Properties _versionProperties = null;

    @Inject
    public DeviceUtils(){};

    /**
     * Synchronized so that two first calls cannot each create and store a different UUID. The id
     * is read from preferences, and a new random UUID is written only when none is stored. apply()
     * writes in the background, while the in-memory value is returned at once.
     */
    public synchronized String getDeviceId() {
        if (_id == null) {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("DevicePrefs", Context.MODE_PRIVATE);
            _id = prefs.getString("deviceId", null);

            if (_id == null) {
                _id = UUID.randomUUID().toString();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("deviceId", _id);
                editor.apply();
            }
        }

        return _id;
    }

    public String getDeviceName() {
        // Both parts are lower-cased with Locale.US so that the prefix test is not affected by the
        // device locale.
        String manufacturer= Build.MANUFACTURER.toLowerCase(Locale.US);
        String model = Build.MODEL.toLowerCase(Locale.US);
        // Keeps the manufacturer from appearing twice: manufacturer "acme" with model "acme tab"
        // gives "acme tab", while model "x1" gives "acme x1".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public Orientation getCurrentOrientation(){
        Orientation orientation = Orientation.PORTRAIT;

        Dimension screenDimension = getUsableScreenDimensions();
        // A square screen counts as portrait, because only a strictly wider screen is landscape.
        if (screenDimension.width > screenDimension.height) {
            orientation = Orientation.LANDSCAPE;
        }

        return orientation;
    }

    /* Get the Orientation the screen is in when it's oriented appropriately for the device */
    public Orientation getDefaultOrientation() {
        // Works out the natural orientation from rotation and configuration. An unrotated (0 or
        // 180) screen that reports landscape is naturally landscape. So is a screen turned 90 or
        // 270 degrees that reports portrait. For example, rotation 90 with a portrait
        // configuration gives LANDSCAPE.
        Orientation deviceOrientation = Orientation.PORTRAIT;

        Configuration config = _resources.getConfiguration();

        int rotation = getCurrentRotation();
        if ((rotation == Surface.ROTATION_0 || rotation  == Surface.ROTATION_180) &&
                (config.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            deviceOrientation = Orientation.LANDSCAPE;
        } else if ((rotation  == Surface.ROTATION_90 || rotation  == Surface.ROTATION_270) &&
                (config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            deviceOrientation = Orientation.LANDSCAPE;
        } //else if square or PORTRAIT return Orientation.PORTRAIT default

        return deviceOrientation;
    }

    public int getCurrentRotation() {
        // Uses the application context's default display; the result is one of the
        // Surface.ROTATION_* constants.
        Display defDisplay = ((WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return defDisplay.getRotation();
    }

    @TargetApi(18)
    public boolean setRequestedOrientation(Activity activity, SupportedOrientations supportedOrientations, boolean checkManifest) {
        // When checkManifest is set, an orientation declared in the manifest takes precedence: the
        // method returns false and requests nothing. If the lookup fails, it logs the failure and
        // goes on to apply the requested orientation.
        if (checkManifest) {
            try {
                int manifestScreenOrientation = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).screenOrientation;
                if (manifestScreenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Unable to determine whether to lock the screen orientation.");
            }
        }

        int requestedOrientation;
        // A null value throws NullPointerException when the switch runs; the default branch covers
        // any enum constant not handled here.
        switch (supportedOrientations) {
            case LANDSCAPE_ONLY:
                DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to landscape.");
                // On API 18 and later, the USER_* variants respect the user's rotation lock; older
                // versions fall back to the sensor-driven variants.
                if (Build.VERSION.SDK_INT >= 18) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE; // API 18
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                }
                break;
            case PORTRAIT_ONLY:
                DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to portrait.");
                if (Build.VERSION.SDK_INT >= 18) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT; // API 18
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                }
                break;
            case BOTH:
                DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Permitting any device orientation.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                break;
            default:
                throw new IllegalArgumentException("Unable to set device orientation to " + supportedOrientations);
        }

        // The weak reference keeps the queued Runnable from holding the activity alive; if the
        // activity has been collected by the time it runs, nothing is set.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        final int requestedOrientationFinal = requestedOrientation;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = activityRef.get();
                if (activity != null) {
                    activity.setRequestedOrientation(requestedOrientationFinal);
                }
            }
        });

        // True means the change was queued, not that it has already been applied.
        return true;
    }

    public void setOrientationFromManifestLock(Activity activity) {
        try {
            // Only SENSOR_LANDSCAPE maps to landscape; every other manifest value, including
            // unspecified, falls to portrait. false is passed on so that the manifest check inside
            // setRequestedOrientation does not refuse the lock for a manifest that declares one.
            int manifestScreenOrientation = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).screenOrientation;
            if (manifestScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
            } else {
                // Default to portrait
                setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_VIEW, "Unable to determine whether to lock the screen orientation.");
        }
    }

    public String getMarketingVersion() {
        String version = "";
        try {
            PackageInfo packageInfo = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0);
            // Falls back to the empty string when the package lookup fails.
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
        }

        return version;
    }

    public String getApplicationId() {
        return MainApplication.getAppContext().getPackageName();
    }

    public String getClientVersion() {
        String version = "";
        String projectVersion = readVersionProperty("project.version");
        String buildNumber = readVersionProperty("build.number");
        String commitHash = readVersionProperty("git.hash");

        // The parts are joined only when all three are non-null and non-empty; for example "3.1",
        // "42" and "abc123" give "3.1.42.abc123". If readVersionProperty returns null or an empty
        // string, the result is "".
        if (projectVersion != null && buildNumber != null && commitHash != null
                && !projectVersion.isEmpty() && !buildNumber.isEmpty() && !commitHash.isEmpty()) {
            version = projectVersion + "." + buildNumber + "." + commitHash;
        }

        return version;
    }

    // Reads a value from version.properties. Missing keys and unexpanded '${...}' placeholders
    // yield an empty string; null is returned if the properties could not be loaded.
    private String readVersionProperty(String key) {
        if (_versionProperties == null) {
            Properties properties = new Properties();
            InputStream raw = null;
            try {
                raw = _resources.openRawResource(R.raw.version);
                properties.load(raw);
            }
            catch (IOException e) {
                DpsLog.e(DpsLogCategory.SETTINGS, e, "Failed to load properties from version.properties");
                return null;
            }
            finally {
                // The stream is closed in finally, so it is released on both the success and the
                // failure paths; a failure to close is ignored.
                if (raw != null) {
                    try {
                        raw.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            _versionProperties = properties;
        }
        String value = _versionProperties.getProperty(key, "");
        // Only the prefix is checked, so any value that starts with "${" is treated as unexpanded.
        if (value.startsWith("${")) {
            value = "";
        }
        return value;
    }

    public Dimension getUsableScreenDimensions() {
        Display display = ((WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics=new DisplayMetrics();
        // The metrics follow the current rotation, so width and height swap when the device turns.
        display.getMetrics(metrics);
        int usableWidth = metrics.widthPixels;
        int usableHeight = metrics.heightPixels;

        return new Dimension(usableWidth, usableHeight);
    }

    private Dimension _portraitDisplaySpace = null;
    /**
     * In portrait, the measured size is cached and returned. In landscape, it returns the last
     * size measured in portrait, or, if there is none, the current size with its sides swapped:
     * 1920x1080 in landscape gives 1080x1920.
     */
    public Dimension getPortraitDisplaySpace() {
        Dimension portraitDisplaySpace = getUsableScreenDimensions();
        if (getCurrentOrientation() == Orientation.PORTRAIT) {
            _portraitDisplaySpace = portraitDisplaySpace;
        } else {
            if (_portraitDisplaySpace != null) {
                portraitDisplaySpace = _portraitDisplaySpace;
            } else {
                portraitDisplaySpace = new Dimension(portraitDisplaySpace.height, portraitDisplaySpace.width);
            }
        }

        return portraitDisplaySpace;
    }

    private Dimension _landscapeDisplaySpace = null;
    /**
     * Mirrors getPortraitDisplaySpace: it caches the size measured in landscape and otherwise
     * returns that cached size, or the current size with its sides swapped.
     */
    public Dimension getLandscapeDisplaySpace() {
        Dimension landscapeDisplaySpace = getUsableScreenDimensions();
        if (getCurrentOrientation() == Orientation.LANDSCAPE) {
            _landscapeDisplaySpace = landscapeDisplaySpace;
        } else {
            if (_landscapeDisplaySpace != null) {
                landscapeDisplaySpace = _landscapeDisplaySpace;
            } else {
                landscapeDisplaySpace = new Dimension(landscapeDisplaySpace.height, landscapeDisplaySpace.width);
            }
        }

        return landscapeDisplaySpace;
    }

    public int getMaxMemory() //in MB
    {
        long heapSize = Runtime.getRuntime().maxMemory(); // This returns the maximum memory available to the application in bytes
        // Integer division rounds down, so a heap of 536,870,912 bytes gives 512 MB.
        int maxMemory = (int)(heapSize / 1024 / 1024); // This returns the maximum memory available to the application in MB

        // Limited by the large memory class of the device
        ActivityManager am = (ActivityManager) MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        int largeHeapSize = am.getLargeMemoryClass();
        // Capped by the large memory class and floored at 0. For example, a 512 MB heap with a
        // large memory class of 256 gives 256.
        int effectiveMaxMemory = Math.max(0, Math.min(largeHeapSize, maxMemory));

        return effectiveMaxMemory;
    }

    public int getCurrentMemoryUsage()
    {
        // Returned in bytes, unlike getMaxMemory, which returns MB; the cast to int narrows the
        // long difference.
        return (int)(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
    }

    @TargetApi(17)
    public boolean isPrimaryUser(){
        // Multiple users are only supported on Android 4.2+
        if (Build.VERSION.SDK_INT >= 17) {
            UserManager userManager = (UserManager)MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);
            if (userManager != null) {
                // The primary user is identified by serial number 0
                return userManager.getSerialNumberForUser(Process.myUserHandle()) == 0;
            }
        }

        return true;
    }

    public String getEnv(final String key) {
        // Returns null when the variable is not defined.
        return System.getenv(key);
    }

    public boolean hasSoftNavigationBar() {
        // A device with neither a hardware back key nor a hardware home key is assumed to have an
        // on-screen navigation bar.
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        return !hasBackKey && !hasHomeKey;
    }

    public int getSoftNavigationBarHeight() {
        Context context = MainApplication.getAppContext();
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform does not define this dimension, in which case
        // the method reports a height of 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public boolean isImmersiveModeEnabled() {
        // Requires both an on-screen navigation bar and KitKat or later.
        return (hasSoftNavigationBar() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT));
    }
}

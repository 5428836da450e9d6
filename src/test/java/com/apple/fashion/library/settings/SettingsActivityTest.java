/*
 * Tests the settings screen's storage location item with Robolectric. It checks the item's
 * summary, the selection dialog that lists device storage and a card, and that a chosen card is
 * kept in the StoragePrefs shared preferences for a new activity. addStorageCard is called before
 * the activity is built. It adds a mounted external directory through ShadowEnvironment and
 * replaces StorageUtils's private DeviceUtils, so that SECONDARY_STORAGE resolves to that
 * directory. The other helpers find the preference, click it in the fragment's list as a tap
 * would, and read a dialog row's title and radio button.
 */
package com.apple.fashion.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.apple.fashion.R;
import com.apple.fashion.testing.AppTestSupport;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.StorageLocation;
import com.apple.fashion.utils.StorageUtils;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The settings screen lists the storage locations and keeps the one the user picks. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private StorageUtils _storageUtils;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServers();
        // The graph hands StorageUtils (a singleton) only to the classes that inject it.
        _storageUtils = new SettingsFragment()._storageUtils;
    }

    /**
     * StorageUtils finds storage cards through the SECONDARY_STORAGE variable, which a test can't
     * set in its own process; this gives it a mounted card instead.
     */
    private void addStorageCard() throws Exception {
        // addExternalDir returns the new directory; marking it mounted makes it count as a usable
        // card.
        final File card = ShadowEnvironment.addExternalDir("sdcard1");
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        // Reflection is used because _deviceUtils is private. Replacing it on the singleton
        // affects every later use of StorageUtils in this test.
        Field deviceUtils = StorageUtils.class.getDeclaredField("_deviceUtils");
        deviceUtils.setAccessible(true);
        deviceUtils.set(_storageUtils, new DeviceUtils() {
            @Override
            public String getEnv(String key) {
                // Every other variable reads as unset, so only SECONDARY_STORAGE resolves, to the
                // card's absolute path.
                return key.equals("SECONDARY_STORAGE") ? card.getAbsolutePath() : null;
            }
        });
    }

    private static Preference storagePreference(Activity activity) {
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(activity.getString(R.string.pref_storage_location_key));
    }

    /** Clicks the storage item in the settings list, as a tap does, and returns the open dialog's list. */
    private static ListView openStorageSelector(Activity activity) throws Exception {
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListView settingsList = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = settingsList.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares by identity with the fragment's preference, so only the storage row is
            // clicked. The loop does not stop at the first match.
            if (adapter.getItem(i) == storagePreference(activity)) {
                settingsList.performItemClick(adapter.getView(i, null, settingsList), i, adapter.getItemId(i));
            }
        }
        // The click shows the selector as a dialog fragment under this tag; null here means the
        // click did not open it.
        final StorageSelectorFragment selector = (StorageSelectorFragment) activity.getFragmentManager()
                .findFragmentByTag("storageSelectorFragmentTag");
        assertNotNull(selector);
        final ListView list = (ListView) AppTestSupport.findView(selector.getDialog().getWindow().getDecorView(),
                view -> view instanceof ListView);
        // Rows may fill in after the dialog opens, so the test waits for exactly two: device
        // storage and the one added card.
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2));
        return list;
    }

    /** The text of a format string before its first argument. */
    private static String prefix(Activity activity, int formatId) {
        String format = activity.getString(formatId);
        // A format such as "Card %1$s" gives "Card ", so a title can be checked without knowing
        // its argument. A format with no '%' makes substring throw.
        return format.substring(0, format.indexOf('%'));
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view on each call, so the row reflects the adapter's current checked
        // state and not an on-screen child.
        return list.getAdapter().getView(position, null, list);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.storageTitleTextView)).getText().toString();
    }

    private static boolean isChecked(View row) {
        return ((RadioButton) row.findViewById(R.id.storageSelectRadioButton)).isChecked();
    }

    /** The device and the card are listed; the card, once picked, stays chosen on a later visit. */
    @Test
    public void chosenStorageLocationIsShownAndKept() throws Exception {
        addStorageCard();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Before any choice is made, the summary names internal storage.
        assertEquals(settings.getString(R.string.pref_storage_location_summary_internal),
                storagePreference(settings).getSummary().toString());

        ListView list = openStorageSelector(settings);
        assertEquals(settings.getString(R.string.settings_storage_internal), title(row(list, 0)));
        assertTrue(isChecked(row(list, 0)));
        assertTrue(title(row(list, 1)).startsWith(prefix(settings, R.string.settings_storage_external)));
        assertFalse(isChecked(row(list, 1)));

        // Clicks row 1, the card, with position and ID both 1.
        list.performItemClick(row(list, 1), 1, 1);
        // Index 1 of getLocations is the card, matching its row position in the dialog.
        StorageLocation card = _storageUtils.getLocations().get(1);
        assertEquals(card.getVolumeId(), _storageUtils.getSelectedLocationVolumeId());
        final String cardSummary = prefix(settings, R.string.pref_storage_location_summary);
        // The summary changes after the click, so it is polled; only the format's fixed prefix is
        // compared.
        assertTrue(AppTestSupport.waitFor(() -> storagePreference(settings).getSummary().toString().startsWith(cardSummary)));
        // The choice is written under selectedStorageId in StoragePrefs, so it outlives this
        // activity.
        assertEquals(card.getVolumeId(), settings.getSharedPreferences("StoragePrefs", 0).getString("selectedStorageId", null));

        // A new activity must show the card as chosen in both the summary and the dialog.
        Activity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(storagePreference(again).getSummary().toString().startsWith(cardSummary));
        ListView listAgain = openStorageSelector(again);
        assertFalse(isChecked(row(listAgain, 0)));
        assertTrue(isChecked(row(listAgain, 1)));
    }

    /** Without a storage card there is nothing to choose, so the storage item is not offered. */
    @Test
    public void storageItemIsHiddenWithoutACard() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // Without addStorageCard the screen has no storage preference at all, so findPreference
        // gives null.
        assertNull(fragment.getPreferenceScreen().findPreference(settings.getString(R.string.pref_storage_location_key)));
    }
}

package com.apple.fashion.library.settings;

import android.os.Bundle;

import com.apple.fashion.utils.DpsActivity;

/**
 * The settings screen. It shows SettingsFragment, which opens StorageSelectorFragment itself.
 */
public class SettingsActivity extends DpsActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // After a recreation the fragment manager has already restored the fragment.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
        }
    }
}

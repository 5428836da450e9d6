/*
 * Android fragment that shows the HTML library layout and, on each resume, may ask the user
 * whether to enable usage tracking. Its services come from the application graph, which injects
 * them in the constructor.
 */
package com.apple.fashion;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.apple.fashion.analytics.TrackerServiceUtils;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.utils.PreferencesService;

import javax.inject.Inject;

public class HtmlLibraryFragment extends Fragment {
  @Inject SettingsService _settingsService;
  @Inject TrackerServiceUtils _trackerServiceUtils;
  @Inject PreferencesService _preferencesService;

  public HtmlLibraryFragment() {
    super();
    // Injecting here fills the fields as soon as the fragment is constructed, so onResume can use
    // them. The application must already be created for this call to work.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    // Keep this fragment instance across configuration changes
    setRetainInstance(true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();

    final Boolean shouldShowOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
    // A missing setting counts as false, so with no Analytics/ShowOptInDialog value the prompt is
    // never shown.
    final Boolean shouldShowOptInDialogForReal = shouldShowOptInDialog != null ? shouldShowOptInDialog.booleanValue() : false;
    
    // The prompt also requires that the analytics preference has no stored value.
    if (shouldShowOptInDialogForReal && _preferencesService.getBoolean(R.string.ANALYTICS_ENABLED_PREF) == null) {
      _trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
    }
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_html_library, container, false);
  }
}

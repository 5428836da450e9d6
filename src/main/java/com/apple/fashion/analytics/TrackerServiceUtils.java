package com.apple.fashion.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.apple.fashion.R;
import com.apple.fashion.utils.AlertUtils;
import com.apple.fashion.utils.PreferencesService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * As a singleton, one _usagePromptDialog is shared by every caller. A prompt still showing from
 * any activity blocks a second one.
 */
@Singleton
public class TrackerServiceUtils {

    protected static String USAGE_TRACKING_PREFERENCES_KEY = "UsageTrackingSetting";
    protected static String USAGE_TRACKING_PREFERENCES_ENABLE_KEY = "Enabled";

    /**
     * Last dialog shown. Once dismissed, the next call builds a fresh dialog.
     */
    private AlertDialog _usagePromptDialog;
    private AlertUtils _alertUtils;
    private PreferencesService _preferenceService;

    /**
     * Constructor with dependencies injected
     */
    @Inject
    public TrackerServiceUtils(AlertUtils alertUtils, PreferencesService preferenceService) {
        _alertUtils = alertUtils;
        _preferenceService = preferenceService;
    }

    /***
     * Shows dialog with prompt to enable usage tracking.
     */
    public void showEnableUsageTrackerPrompt(Activity activity) {
        // display the dialog only if it not displayed yet
        if (_usagePromptDialog == null || _usagePromptDialog.isShowing() == false) {
            // create the alert builder object
            AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
            // set the title of the dialog
            builder.setTitle(activity.getResources().getString(R.string.enable_usage_tracker_dialog_title));
            // set the message of the dialog
            builder.setMessage(activity.getResources().getString(R.string.enable_usage_tracker_dialog_message));
            // Click listener for Ok button
            builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {

                /***
                 * When user clicks on ok, usage tracker will be enabled
                 *
                 * @param dialog
                 * @param id
                 */
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Ok stores true under preference_tracking_key. Touches outside the dialog do
                    // not dismiss it.
                    _preferenceService.setBoolean(R.string.preference_tracking_key, true);
                }
            });
            // Click listener for Cancel button
            builder.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {

                /***
                 * When user clicks on cancel, usage tracker will be disabled
                 *
                 * @param dialog
                 * @param id
                 */
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel stores false. If the dialog closes without either button, neither
                    // listener runs and the preference keeps its earlier value.
                    _preferenceService.setBoolean(R.string.preference_tracking_key, false);
                }
            });
            // create the Dialog using the builder
            _usagePromptDialog = builder.show();
            // set setCanceledOnTouchOutside to false
            _usagePromptDialog.setCanceledOnTouchOutside(false);
        }
    }
}

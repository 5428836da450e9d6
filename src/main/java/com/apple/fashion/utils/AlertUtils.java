/*
 * Builds dialogs on whichever activity the application reports as current, and asks for
 * confirmation before a download on a metered network. warnUserIfMeteredConnectionBeforeDownload
 * checks the stored preference and the network state. It then either runs the caller's action at
 * once or posts a three-button dialog to the UI thread. The three collaborators are
 * package-visible fields that the injection adapter assigns after construction.
 */
package com.apple.fashion.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates alert dialogs on the current activity.
 */
@Singleton
public class AlertUtils {

    @Inject NetworkUtils _networkUtils;
    @Inject PreferencesService _preferencesService;
    @Inject ThreadUtils _threadUtils;

    @Inject
    public AlertUtils() {
    }

    /**
     * Returns null and logs an error when no activity is current, so callers must check for null
     * before using the builder.
     */
    public AlertDialog.Builder createAlertBuilder() {
    	AlertDialog.Builder builder = null;
        if (MainApplication.getCurrentActivity() != null) {
            builder = new AlertDialog.Builder(MainApplication.getCurrentActivity());
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
        }

        return builder;
    }

    /**
     * positiveRunnable must be non-null, while negativeRunnable may be null. Without a dialog, the
     * positive action runs synchronously on the calling thread. With a dialog, the actions run
     * later from the button handlers.
     */
    public void warnUserIfMeteredConnectionBeforeDownload(final Runnable positiveRunnable, final Runnable negativeRunnable) {
        // The stored preference is checked first, so once the user has chosen Always, the network
        // state is no longer queried and no dialog appears.
        if (!_preferencesService.getBoolean(R.string.ALLOW_METERED_NETWORK, false) && _networkUtils.isNetworkMetered()) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = createAlertBuilder();
                    // With no current activity, the dialog is skipped and neither action runs.
                    if (builder == null) {
                        return;
                    }
                    builder.setTitle(R.string.metered_download_title);
                    builder.setMessage(R.string.metered_download_message);
                    // Not cancelable, so the back key cannot close the dialog; the user must pick
                    // one of the buttons.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            positiveRunnable.run();
                            dialog.dismiss();
                        }
                    });
                    builder.setNeutralButton(R.string.alert_button_always, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saving the preference before running the action makes later calls
                            // skip the dialog and run the action directly.
                            _preferencesService.setBoolean(R.string.ALLOW_METERED_NETWORK, true);
                            positiveRunnable.run();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (negativeRunnable != null) {
                                negativeRunnable.run();
                            }
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                }
            });
        } else {
            positiveRunnable.run();
        }
    }

}

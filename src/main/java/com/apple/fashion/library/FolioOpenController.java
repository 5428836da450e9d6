/*
 * Singleton that decides whether a downloaded folio may open at once and starts the folio viewer
 * activity. canAutoOpenFolio combines a setting, read once and then cached, with the folio's own
 * viewable state. The two openFolio overloads both launch FolioActivity from whichever activity is
 * current: one passes the folio id, the other a file URI of a folio directory. With no current
 * activity they only log an error.
 */
package com.apple.fashion.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.apple.fashion.MainApplication;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.folioview.FolioActivity;
import com.apple.fashion.model.Folio;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioOpenController
{
    @Inject
    public FolioOpenController()
    {
    }

    public boolean canAutoOpenFolio(Folio folio)
    {
        // The setting is fetched on the first call only; later changes to it are not seen by this
        // instance.
        if(_autoOpenConfig == null)
        {
            _autoOpenConfig =
                _settingsService.getBoolean("AutoOpenFolioAfterDownload");

            if(_autoOpenConfig == null)
            {
                // A missing setting counts as false, which also keeps the unboxing below from
                // meeting null.
                _autoOpenConfig = Boolean.FALSE;
            }
        }

        return _autoOpenConfig && folio.isViewable();
    }

    public void openFolio(Folio folio)
    {
        Activity activity = MainApplication.getCurrentActivity();
        if (activity != null)
        {
            Intent intent = new Intent(activity, FolioActivity.class);
            intent.putExtra("folioId", folio.getId());
            // Brings an existing FolioActivity to the front instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        }
        else
        {
            DpsLog.e(DpsLogCategory.ACTIVITY,
                "Cannot open folio because the currentActivity is null");
        }
    }

    public void openFolio(File folioDir)
    {
        Activity activity = MainApplication.getCurrentActivity();
        if (activity != null)
        {
            Intent intent = new Intent(activity, FolioActivity.class);
            intent.putExtra("folio_dir",
                Uri.fromFile(folioDir));
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        }
        else
        {
            DpsLog.e(DpsLogCategory.ACTIVITY,
                "Cannot open folio because the currentActivity is null");
        }
    }

    @Inject SettingsService _settingsService;
    private Boolean _autoOpenConfig;
}

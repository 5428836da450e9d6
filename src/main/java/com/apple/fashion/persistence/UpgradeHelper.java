/*
 * Runs one-time upgrade work for the viewer app and migrates its SQLite schema between versions.
 * upgradeViewer compares the viewer version stored in the "UpgradePrefs" preferences with
 * MainApplication.VIEWER_VERSION and queues entitlement calls for upgrades that cross certain
 * versions. It also schedules two file-deleting runnables on the BackgroundExecutor, and each one
 * is skipped once its flag in "UpgradePrefs" is true. upgradeDatabase applies cumulative schema
 * steps keyed on the old database version. Both methods check for the same
 * "cleanDataOnFirstUpgrade" marker in the "library" assets folder, which triggers a wipe of files
 * and of tables.
 */
package com.apple.fashion.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.apple.fashion.MainApplication;
import com.apple.fashion.entitlement.EntitlementService;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.SharedPreferencesFactory;
import com.apple.fashion.utils.Version;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The injected fields are filled only after construction, by the adapter's injectMembers, so no
 * method here can be called before injection.
 */
@Singleton
public class UpgradeHelper
{
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    FileUtils  _fileUtils;

    @Inject
    BackgroundExecutor _backgroundExecutor;

    /**
     * Deletes the folders listed below under the external files directory, then records completion
     * so that cleanUpLegacyViewerFoliosIfNeeded stops scheduling this runnable.
     */
    protected Runnable _cleanUpLegacyFolios = new Runnable()
    {
        @Override
        public void run()
        {
            SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
            File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);

            String[] legacyFoliosPath = {
                    ".library",
                    ".previews",
                    ".temp"
            };

            for (int i = 0; i < legacyFoliosPath.length; i++)
            {
                String folderName = legacyFoliosPath[i];
                // A folder that is missing, or a name that belongs to a plain file, is skipped
                // rather than treated as an error.
                File dir = _fileUtils.createFile(externalFilesDir, folderName);

                // Check to see if it's directory
                if (dir.exists() && dir.isDirectory())
                {
                    _fileUtils.recursiveDelete(dir, null);
                }
            }

            // The flag is written only after the loop, so an exception during deletion leaves it
            // false and the cleanup is scheduled again on a later upgrade.
            SharedPreferences.Editor editor = upgradePrefs.edit();
            editor.putBoolean("cleanUpLegacyFoliosDone", true);
            editor.apply();
        }
    };

    /**
     * Deletes everything under the external files and cache directories, then sets its own
     * completion flag. Any data kept in those directories is lost, not only folio content.
     */
    protected Runnable _cleanUpAbrilFolios = new Runnable()
    {
        @Override
        public void run()
        {
            SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
            File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
            File cacheFilesDir = MainApplication.getAppContext().getCacheDir();

            // DELETE CACHE AND EXTERNAL FILES!!!
            _fileUtils.recursiveDelete(externalFilesDir, null);
            _fileUtils.recursiveDelete(cacheFilesDir, null);

            // apply writes to disk asynchronously, so a crash right after can leave the flag unset
            // and the wipe repeats.
            SharedPreferences.Editor editor = upgradePrefs.edit();
            editor.putBoolean("cleanUpAbrilFoliosDone", true);
            editor.apply();
        }
    };

    /**
     * Both cleanups are scheduled before the version check, so they can run even when the stored
     * version already equals the current one.
     */
    public void upgradeViewer()
    {
        Version currentVersion = MainApplication.VIEWER_VERSION;
        Version oldVersion = getOldVersion();

        cleanUpLegacyViewerFoliosIfNeeded();

        boolean cleanDataOnFirstUpgrade = false;
        try {
            // The marker is a file name inside the "library" assets folder. An IOException while
            // listing is swallowed and leaves the flag false, so no wipe happens.
            cleanDataOnFirstUpgrade = Arrays.asList(MainApplication.getAppContext().getAssets().list("library")).contains("cleanDataOnFirstUpgrade");
        }
        catch (IOException e) {}

        if (cleanDataOnFirstUpgrade) {
            cleanUpAbrilFoliosIfNeeded();
        }

        // When nothing is stored, getOldVersion returns 0.0.0. That is read as a fresh install
        // only if no entitlement preference string exists either, and otherwise it counts as an
        // upgrade from a very old version.
        if (!oldVersion.equals(currentVersion))
        {
            if (oldVersion.equals(new Version(0,0,0)) && !oldPreferencesFound())
            {
                // Fresh install, no update happened
                setCurrentVersion();
            }
            else
            {
                // The thresholds stack. An old version below 31.3 queues both device
                // re-registration and authentication, and one at or above 31.3 but below 31.4
                // queues authentication only.
                if (oldVersion.compareTo(new Version(31,3)) < 0)
                {
                    _entitlementService.queueReregisterDevice();
                }

                if (oldVersion.compareTo(new Version(31,4)) < 0)
                {
                    _entitlementService.queueAuthenticate();
                }

                setCurrentVersion();
            }
        }
    }

    /**
     * The blocks are not exclusive: every step newer than oldVersion runs, in order. For example,
     * oldVersion 3 runs the <4, <5 and <6 blocks and, with the asset marker, the <7 wipe. Each
     * step checks that a table exists first, so missing tables are skipped.
     */
    public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion < 2)
        {
            // If the article table exists, an upgrade is needed
            if (tableExists(db, "article"))
            {
                // Rebuild the table through a temporary copy
                db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                // SELECT * copies columns by position, so this needs the old article table to have
                // the same columns in the same order as the temporary one.
                db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
                db.execSQL("DROP TABLE `article`;");
                // Dropping first frees the name for the rebuilt table, which gets localStorageId
                // as its primary key.
                db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }

            // If the otherfoliopart table exists, an upgrade is needed
            if (tableExists(db, "otherfoliopart"))
            {
                // Rebuild the table through a temporary copy
                db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
                db.execSQL("DROP TABLE `otherfoliopart`;");
                db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
            }

            // Old partdownload table gets dropped
            db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
        }

        if (oldVersion < 3)
        {
            if (tableExists(db, "folio"))
            {
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
            }
        }

        if (oldVersion < 4)
        {
            if (tableExists(db, "article"))
            {
                db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
            }

            if (tableExists(db, "folio"))
            {
                db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
                // Installed folios get 'free' or their entitlement type
                db.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
            }
        }

        if (oldVersion < 5)
        {
            if (tableExists(db, "folio"))
            {
                db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
                db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
            }
        }

        if (oldVersion < 6)
        {
            if (tableExists(db, "folio"))
            {
                db.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
                // Every existing row is marked as persistent, since the newly added column would
                // otherwise be NULL.
                db.execSQL("UPDATE `folio` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
                // Make sure any of that is nil'd if item has not been installed
                db.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");
                // Only installed folios (installedVersion above -1) are assigned to the 'internal'
                // volume. Uninstalled ones keep a NULL volumeId.
                db.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
            }

            if (tableExists(db, "article"))
            {
                db.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `article` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
            }

            if (tableExists(db, "section"))
            {
                db.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `section` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
            }

            if (tableExists(db, "otherfoliopart"))
            {
                db.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
            }
        }

        boolean cleanDataOnFirstUpgrade = false;
        try {
            // This is the same asset check as in upgradeViewer, repeated here because the database
            // upgrade runs on its own path.
            cleanDataOnFirstUpgrade = Arrays.asList(MainApplication.getAppContext().getAssets().list("library")).contains("cleanDataOnFirstUpgrade");
        }
        catch (IOException e) {}

        // Dropping these tables discards all cached folio, section, download, subscription and
        // preview records. The tables are not recreated here.
        if (oldVersion < 7 && cleanDataOnFirstUpgrade)
        {
            db.execSQL("DROP TABLE IF EXISTS `folio`;");
            db.execSQL("DROP TABLE IF EXISTS `article`;");
            db.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
            db.execSQL("DROP TABLE IF EXISTS `section`;");
            db.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
            db.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
            db.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
            db.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
            db.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");
            db.execSQL("DROP TABLE IF EXISTS `subscription`;");
            db.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");
        }
    }

    // region private class methods

    private boolean oldPreferencesFound()
    {
        SharedPreferences entitlementPrefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);

        // Only the presence of a non-null value matters, and an empty string still counts as
        // found.
        return null != entitlementPrefs.getString("entitlementTicket", null);
    }

    private Version getOldVersion()
    {
        SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        // The default "0.0.0" makes a missing entry parse to the same Version that upgradeViewer
        // treats as a possible fresh install.
        String oldViewerVersion = upgradePrefs.getString("oldViewerVersion", "0.0.0");

        return Version.fromString(oldViewerVersion);
    }

    private void setCurrentVersion()
    {
        SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = upgradePrefs.edit();
        // The stored string must round-trip through Version.fromString in getOldVersion for later
        // comparisons to work.
        editor.putString("oldViewerVersion", MainApplication.VIEWER_VERSION.toString());
        editor.apply();
    }

    private boolean tableExists(SQLiteDatabase db, final String tableName)
    {
        // The name is bound as a parameter. The query does not filter on type, so an index or view
        // with the same name would also count as existing.
        Cursor cur = db.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[]{tableName});
        // Both paths close the cursor before returning, and a null cursor counts as "no table".
        if (null != cur && cur.getCount() > 0)
        {
            cur.close();
            return true;
        }

        if (cur != null)
        {
            cur.close();
        }

        return false;
    }

    /**
     * Cleans up the old legacy viewer content
     */
    @SuppressWarnings("static-method")
    protected void cleanUpLegacyViewerFoliosIfNeeded()
    {
        SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        // A missing flag reads as false, so the first run always schedules the cleanup.
        if (!upgradePrefs.getBoolean("cleanUpLegacyFoliosDone", false))
        {
            // The check and the flag write happen on different threads, so two calls before the
            // runnable finishes can schedule it twice.
            _backgroundExecutor.execute(_cleanUpLegacyFolios);
        }
    }

    /**
     * Wipes the external files and cache directories once
     */
    @SuppressWarnings("static-method")
    protected void cleanUpAbrilFoliosIfNeeded() {
        SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        // This runs only when the asset marker is present, and after its flag is set it never
        // wipes again, even on later upgrades.
        if (!upgradePrefs.getBoolean("cleanUpAbrilFoliosDone", false))
        {
            _backgroundExecutor.execute(_cleanUpAbrilFolios);
        }
    }

    // endregion
}

/*
 * Opens the app's SQLite database through OrmLite, using a fixed file name, a schema version and a
 * raw config resource. Creation does nothing, and upgrades are handed to the injected
 * UpgradeHelper. A static counter allows only one construction per process. The constructor also
 * registers two custom data persisters.
 */
package com.apple.fashion.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.apple.fashion.R;
import com.apple.fashion.persistence.datatypes.FolioPartType;
import com.apple.fashion.persistence.datatypes.OperationType;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper
{
    // name of the database file for your application
    private static final String DATABASE_NAME = "com.apple.fashion.db";

    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 7;

    /**
     * Counts constructions that have passed the single-instance check.
     */
    private static final AtomicInteger _instanceCount = new AtomicInteger(0);

    @Inject
    UpgradeHelper _upgradeHelper;

    @Inject
    public ApplicationOpenHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);

        // Example: a second construction raises the count to 2, so it is put back to 1 before
        // throwing and the first instance stays the only one counted.
        if (_instanceCount.incrementAndGet() != 1)
        {
            _instanceCount.decrementAndGet();
            throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
        }

        // Registered here so both persisters exist before any DAO built over this helper handles
        // those types.
        DataPersisterManager.registerDataPersisters(FolioPartType.getSingleton());
        DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) { }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        // Relies on _upgradeHelper having been field-injected after construction, which the inject
        // adapter's get does.
        _upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
    }
}

/*
 * Builds OrmLite DAOs over the helper's connection source. It creates each table the first time
 * its DAO is made and attaches the shared ModelObjectCache, so objects the DAO caches go through
 * that cache's put.
 */
package com.apple.fashion.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceManager
{
    @Inject
    ApplicationOpenHelper _helper;

    @Inject
    ModelObjectCache _modelObjectCache;

    @Inject
    public PersistenceManager()
    {
    }

    public <T, ID> Dao<T, ID> createDao(Class<T> dataClass, Class<ID> idClass) throws SQLException
    {
        ConnectionSource source = _helper.getConnectionSource();
        // This is where tables come into being, since the helper's onCreate does nothing.
        TableUtils.createTableIfNotExists(source, dataClass);
        Dao<T, ID> dao = DaoManager.createDao(source, dataClass);
        // All DAOs share the one singleton cache.
        dao.setObjectCache(_modelObjectCache);
        return dao;
    }

    public <T> Dao<T, String> createDao(Class<T> dataClass) throws SQLException
    {
        // Convenience overload for entities whose id type is String.
        return createDao(dataClass, String.class);
    }

}

/*
 * Looks up one stored item by id; null means not found.
 */
package com.apple.fashion.library.operation;

import java.sql.SQLException;

public interface Queryable<T>
{
    T queryForId(String id)
            throws SQLException;
}

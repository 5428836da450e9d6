package com.apple.fashion.persistence;

import java.sql.SQLException;

// objects that should be persisted
public interface Persistable
{
    void persist() throws SQLException;

    void unpersist() throws SQLException;
}

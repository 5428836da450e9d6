package com.apple.fashion.persistence;

// marker interface for objects that should be persisted
public interface Persistable
{
}

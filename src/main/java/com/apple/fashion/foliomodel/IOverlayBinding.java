package com.apple.fashion.foliomodel;

/**
 * Marker interface for overlay bindings.
 */
public interface IOverlayBinding
{
    // Marker interface
}

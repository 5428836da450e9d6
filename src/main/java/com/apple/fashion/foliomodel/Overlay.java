/*
 * Abstract base for every overlay: an id, an automation description, and per-orientation bounds
 * that start null.
 */
package com.apple.fashion.foliomodel;

import android.graphics.Rect;

public abstract class Overlay
{
    public String id;
    public String contentDescriptionForAutomation;
    public Rect portraitBounds;
    public Rect landscapeBounds;

    protected Overlay(String id)
    {
        this.id = id;
    }
}

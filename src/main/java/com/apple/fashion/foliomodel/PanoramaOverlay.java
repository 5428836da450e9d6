/*
 * Panorama overlay with viewing limits, initial rotation, field-of-view settings and six image
 * slots for each orientation.
 */
package com.apple.fashion.foliomodel;

public class PanoramaOverlay extends Overlay
{
    public float upLimit;
    public float downLimit;
    public float leftLimit;
    public float rightLimit;
    public float rotX;
    public float rotY;
    public float initialFieldOfView;
    public float minFieldOfView;
    public float maxFieldOfView;
    public boolean useRectilinearFieldOfView;
    public Asset[] portraitAssets;
    public Asset[] landscapeAssets;

    public PanoramaOverlay(String id)
    {
        super(id);

        // Limits and rotation start at 0, and the field of view starts at 55 within 0 to 100. Each
        // asset array has a fixed length of 6 with null slots to fill.
        upLimit = 0;
        downLimit = 0;
        leftLimit = 0;
        rightLimit = 0;
        rotX = 0;
        rotY = 0;
        initialFieldOfView = 55.0f;
        minFieldOfView = 0.0f;
        maxFieldOfView = 100.0f;
        useRectilinearFieldOfView = false;
        portraitAssets = new Asset[6];
        landscapeAssets = new Asset[6];
    }
}

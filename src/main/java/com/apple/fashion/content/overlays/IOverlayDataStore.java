package com.apple.fashion.content.overlays;

import com.apple.fashion.foliomodel.Overlay;

/**
 * A store of data associated with the most recently applied set of overlays, if any.
 */
public interface IOverlayDataStore {

    /**
     * Stores data specific to the given overlay if they have been applied, otherwise does nothing.
     * @param forOverlay The overlay for which data is to be stored.  Must be an overlay that has been applied.
     * @param data An implementation specific data structure.
     */
    public void storeDataForOverlay(Overlay forOverlay, Object data);


    /**
     * Retrieves the data that was last stored for the given overlay, if any.
     */
    public Object retrieveDataForOverlay(Overlay forOverlay);
}

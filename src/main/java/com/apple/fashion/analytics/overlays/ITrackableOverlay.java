/*
 * Lets an overlay expose the OverlayTracker that records its analytics events.
 */
package com.apple.fashion.analytics.overlays;

public interface ITrackableOverlay {
    OverlayTracker getTracker();
}

/*
 * Adds video playback events to overlay tracking, each sent with the overlay id, article index and
 * screen index. A video start is reported once and is re-armed only by the next stop, so repeated
 * starts during playback are dropped. Pause and resume are always sent and leave that state
 * unchanged.
 */
package com.apple.fashion.analytics.overlays;

import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.foliomodel.parser.OverlayType;
import com.apple.fashion.model.Article;

/***
 * An {@link OverlayTracker} specifically for a VIDEO overlay.
 * It contains event calls to handle 'video' overlay start-stop-pause-resume events.
 */
public class VideoOverlayTracker extends OverlayTracker {

    /**
     * Cleared by trackVideoStart and set again by trackVideoStop; a stop is still sent even if no
     * start came before it.
     */
    private boolean _shouldSendVideoStart = true;

    public VideoOverlayTracker(Overlay overlay, Article article) {
        super(overlay, article, OverlayType.VIDEO);
    }

    public void trackVideoStart(int startingPositionSec, int durationSec) {
        if (_shouldSendVideoStart) {
            _shouldSendVideoStart = false;
            _trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex, startingPositionSec, durationSec);
        }
    }

    public void trackVideoStop(int videoPositionSec) {
        _shouldSendVideoStart = true;
        _trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex, videoPositionSec);
    }

    public void trackVideoPause(int videoPositionSec) {
        _trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex, videoPositionSec);
    }

    public void trackVideoResume(int videoPositionSec) {
        _trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex, videoPositionSec);
    }
}

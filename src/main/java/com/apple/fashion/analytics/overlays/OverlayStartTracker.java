package com.apple.fashion.analytics.overlays;

import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.foliomodel.parser.OverlayType;
import com.apple.fashion.model.Article;

/**
 * An OverlayTracker that ensures that it will track a start event no matter how many times trackStart is called
 * (but tracks one only). When trackStop is called it will only track it once, no matter how many times trackStop is
 * called, only if there is a start event tracked before, and after that it returns to its state as if no tracking
 * at all has happened
 */
public class OverlayStartTracker extends OverlayTracker {

    /**
     * True from a forwarded start until the next forwarded stop; it guards against repeated starts
     * and against stops with no start.
     */
    private boolean _isStartAlreadyTracked;

    public OverlayStartTracker(Overlay overlay, Article article, OverlayType overlayType) {
        super(overlay, article, overlayType);
    }

    @Override
    public void trackStart(boolean autostartToSetEngagementType) {
        if ( ! _isStartAlreadyTracked) {
            _isStartAlreadyTracked = true;
            super.trackStart(autostartToSetEngagementType);
        }
    }

    @Override
    public void trackStop() {
        if (_isStartAlreadyTracked) {
            // Cleared before forwarding so that the next trackStart is tracked again.
            _isStartAlreadyTracked = false;
            super.trackStop();
        }
    }

    public boolean isStartAlreadyTracked() {
        return _isStartAlreadyTracked;
    }

    /**
     * Setting this directly bypasses the guard: true suppresses the next start, and false
     * suppresses the next stop.
     */
    public void setStartAlreadyTracked(boolean isStartAlreadyTracked) {
        _isStartAlreadyTracked = isStartAlreadyTracked;
    }
}

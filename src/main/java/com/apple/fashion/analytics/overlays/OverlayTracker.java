/*
 * Records analytics events for one folio overlay through TrackerService. The constructor captures
 * the overlay id, overlay type and article index, and injects TrackerService and FolioViewUtils
 * from the application graph. It then works out which screen of the article the overlay sits on,
 * and these values go out with view and start events. A user-initiated start also travels up a
 * chain of parent trackers linked with setParent. setOwnTrackingEnabled mutes a tracker's own
 * start and stop events.
 */
package com.apple.fashion.analytics.overlays;

import android.graphics.Rect;

import com.apple.fashion.MainApplication;
import com.apple.fashion.analytics.EngagementType;
import com.apple.fashion.analytics.TrackerService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.LayoutType;
import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.foliomodel.parser.OverlayType;
import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.model.Article;

import javax.inject.Inject;

public class OverlayTracker {

    @Inject
    protected TrackerService _trackerService;
    @Inject FolioViewUtils _folioViewUtils;

    protected String _overlayName;
    protected OverlayType _overlayType;
    protected int _stackIndex;
    protected int _screenIndex;
    protected boolean _ownTrackingEnabled;
    protected OverlayTracker _parent;

    public OverlayTracker(Overlay overlay, Article article, OverlayType overlayType) {
        _overlayName = overlay.id;
        _overlayType = overlayType;
        // _ownTrackingEnabled can be explicitly disabled by setOwnTrackingEnabled(false)
        _ownTrackingEnabled = true;
        _stackIndex = article.getIndex();

        // Injection has to happen before computeScreenIndex, which dereferences _folioViewUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _screenIndex = computeScreenIndex(overlay, article);
    }

    /**
     * Returns 0 for a smooth-scrolling article, -1 when the overlay bounds are null, and otherwise
     * the screen index along the layout axis. Example: in a vertical layout with folio height 1024
     * and overlay centre y 2500, integer division gives 2500 / 1024 = 2, the third screen.
     */
    protected int computeScreenIndex(Overlay overlay, Article article) {
        int screenIndex = 0;
        if (!_folioViewUtils.isCurrentArticleSmoothscrolling(article)) {

            // Get overlay position (in pixels)
            Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, article);
            Dimension foliodim = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());
            if (overlayBounds == null) {
                DpsLog.w(DpsLogCategory.ANALYTICS, "overlayBounds is null");
                return -1;
            }

            LayoutType layout = _folioViewUtils.getCurrentArticleLayoutPolicy(article);

            // Any layout other than VERTICAL, including null, falls through to the horizontal
            // axis.
            if (layout == LayoutType.VERTICAL) {
                int center = overlayBounds.centerY();
                screenIndex = center / foliodim.height;
            } else {
                int center = overlayBounds.centerX();
                screenIndex = center / foliodim.width;
            }
        }
        return screenIndex;
    }

    public void trackView() {
        _trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);
    }

    /**
     * Logs a user-initiated start for this overlay that names the inner overlay as its trigger,
     * then recurses into each ancestor. Every tracker up the chain therefore logs one start with
     * the same trigger. doOwnTrackStart is called directly, so trackStart overrides in subclasses
     * are bypassed.
     */
    protected void trackUserInitiatedStartTriggeredByInnerOverlay(String triggeringOverlayName, OverlayType triggeringOverlayType) {
        doOwnTrackStart(false, triggeringOverlayName, triggeringOverlayType);

        if (_parent != null) {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(triggeringOverlayName, triggeringOverlayType);
        }
    }


    /**
     * With true the event is AUTO_STARTED and stays on this tracker. With false it is
     * USER_INITIATED and is also forwarded up the parent chain, with this overlay as the trigger.
     */
    public void trackStart(boolean autostartToSetEngagementType) {
        doOwnTrackStart(autostartToSetEngagementType, null, null);

        if (_parent != null && !autostartToSetEngagementType) {
            // a user initiated start is forwarded up to the outer overlays
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);
        }
    }

    /**
     * Null trigger values mean the start was not caused by an inner overlay.
     */
    protected void doOwnTrackStart(boolean autostartToSetEngagementType, String triggeringOverlayName, OverlayType triggeringOverlayType) {
        if (_ownTrackingEnabled) {
            _trackerService.trackFolioOverlayStarted(_overlayName, _overlayType, _stackIndex, _screenIndex,
                    autostartToSetEngagementType ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED,
                    triggeringOverlayName, triggeringOverlayType);
        }
    }

    /**
     * Unlike a user-initiated start, a stop is never forwarded to parents.
     */
    public void trackStop() {
        if (_ownTrackingEnabled) {
            _trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
        }
    }

    public void setParent(OverlayTracker parent) {
        _parent = parent;
    }

    /**
     * When disabled, this tracker sends no start or stop events of its own, but it still forwards
     * user-initiated starts to its parents; trackView is not affected.
     */
    public void setOwnTrackingEnabled(boolean ownTrackingEnabled) {
        _ownTrackingEnabled = ownTrackingEnabled;
    }
}

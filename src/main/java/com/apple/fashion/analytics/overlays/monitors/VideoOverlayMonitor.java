package com.apple.fashion.analytics.overlays.monitors;

import com.apple.fashion.analytics.AnalyticsEventHelper;
import com.apple.fashion.analytics.TrackEvent;
import com.apple.fashion.analytics.TrackEventType;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.parser.OverlayType;
import com.apple.fashion.signal.Signal;

/**
 * Keeps video start events so that later video events can reuse their engagement type and
 * milestones can be sent from the cached start.
 */
public class VideoOverlayMonitor extends OverlayStopMonitor {
    public VideoOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

    /** Copies the engagement type of the monitored video start event into the given event and returns it. */
    public TrackEvent updateEventFromStart(TrackEvent overlayEvent) {
        // Non-video events and unmonitored overlays come back unchanged; otherwise the same object
        // is modified in place and returned.
        if (overlayEvent.overlayType == OverlayType.VIDEO && _overlayStartEvents.containsKey(overlayEvent.overlayName)) {
            TrackEvent overlayStartEvent = _overlayStartEvents.get(overlayEvent.overlayName);
            overlayEvent.engagementType = overlayStartEvent.engagementType;
        }
        return overlayEvent;
    }

    /**
     * Handle a milestone for the provided overlay id and return the event to be dispatched.
     * @param overlayId The id of the overlay
     * @param eventType The {@link TrackEventType} to be sent.
     * @return The event to be dispatched, or null if no start event was monitored for the overlay
     */
    public TrackEvent getMilestoneVideoEvent(String overlayId, TrackEventType eventType) {
        TrackEvent event;
        if (!_overlayStartEvents.containsKey(overlayId)) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", overlayId);
            event = null;
        } else {
            // The cached start event is changed in place and stays in the map, so each milestone
            // overwrites its event types. A later stop dispatches this same object with its types
            // reset.
            event = _overlayStartEvents.get(overlayId);
            event.eventTypes.clear();
            event.eventTypes.add(eventType);
            // The values NETWORK_TYPE and ORIENTATION are also supposed to be populated.
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(event, event);
        }
        return event;
    }
}

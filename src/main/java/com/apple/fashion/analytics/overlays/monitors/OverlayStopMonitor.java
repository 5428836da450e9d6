package com.apple.fashion.analytics.overlays.monitors;

import com.apple.fashion.analytics.AnalyticsEventHelper;
import com.apple.fashion.analytics.EngagementType;
import com.apple.fashion.analytics.TrackEvent;
import com.apple.fashion.analytics.TrackEventType;
import com.apple.fashion.signal.Signal;

import java.util.HashMap;
import java.util.Map;

/**
 * Monitors a started overlay (overlay id mapped to its start track event) and sends a stop track event
 * when indicated by the client.
 */
public class OverlayStopMonitor {
    protected Signal.Handler<TrackEvent> _handler;
    protected Map<String,TrackEvent> _overlayStartEvents;
    /**
     * Non-null only while a stop is being dispatched, so code reached from the handler can ask
     * shouldSendOverlayStop whether the stop came from here.
     */
    private String _currentOverlayBeingStopped;

    public OverlayStopMonitor(Signal.Handler<TrackEvent> handler) {
        _handler = handler;
        _overlayStartEvents = new HashMap<>();
    }

    public boolean isOverlayMonitored(String overlayName) {
        return _overlayStartEvents.containsKey(overlayName);
    }

    public boolean shouldSendOverlayStop(String overlayName) {
        return _currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(overlayName);
    }

    public void dispatchOverlayStoppedEvents(TrackEvent overlayStopEvent) {
        // this copy is needed because dispatchOverlayStoppedEvent removes the overlay from the
        // original hash map, which would cause a ConcurrentModificationException while iterating over the map's keySet()
        String[] mapKeys = _overlayStartEvents.keySet().toArray(new String[]{});
        for (String overlayName : mapKeys) {
            dispatchOverlayStoppedEvent(overlayName, overlayStopEvent);
        }
    }

    /**
     * Keeps the first start event for a name; later starts for that name are ignored until it is
     * stopped.
     */
    public void monitorOverlayStarted(TrackEvent overlayStartEvent) {
        if (!isOverlayMonitored(overlayStartEvent.overlayName)) {
            _overlayStartEvents.put(overlayStartEvent.overlayName, overlayStartEvent);
        }
    }

    /**
     * Stops for overlays that are not monitored are dropped.
     */
    public void monitorOverlayStopped(TrackEvent overlayStopEvent) {
        if (isOverlayMonitored(overlayStopEvent.overlayName)) {
            dispatchOverlayStoppedEvent(overlayStopEvent.overlayName, overlayStopEvent);
        }
    }

    /**
     * The cached start event object itself is rewritten and dispatched as the stop, so it keeps
     * the start's properties, such as the engagement type.
     */
    protected void dispatchOverlayStoppedEvent(String overlayName, TrackEvent overlayStopEvent) {
        TrackEvent overlayStartEvent = _overlayStartEvents.get(overlayName);
        if (overlayStartEvent != null) {
            // Reuse the start event and push it back with the stop overlay event type.
            overlayStartEvent.eventTypes.clear();
            overlayStartEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);

            // The values NETWORK_TYPE and ORIENTATION are supposed to be populated from the value of the overlay-stop event
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(overlayStartEvent, overlayStopEvent);

            // Removed before dispatch so that a handler re-entering the monitor sees the overlay
            // as no longer monitored.
            _overlayStartEvents.remove(overlayName);

            _currentOverlayBeingStopped = overlayName;
            _handler.onDispatch(overlayStartEvent);
            _currentOverlayBeingStopped = null;
        }
    }

    /** Returns the engagement type of the current overlay being tracked based upon its name. */
    public EngagementType getEngagementTypeOfTriggeringOverlay(String overlayName) {
        // Null when the overlay is not monitored or has already been stopped.
        TrackEvent overlayStartEvent = _overlayStartEvents.get(overlayName);
        return overlayStartEvent != null ? overlayStartEvent.engagementType : null;
    }
}

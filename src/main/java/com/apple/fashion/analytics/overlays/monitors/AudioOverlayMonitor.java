package com.apple.fashion.analytics.overlays.monitors;

import com.apple.fashion.analytics.TrackEvent;
import com.apple.fashion.analytics.TrackEventType;
import com.apple.fashion.signal.Signal;

/**
 * Specialized monitor that manages start-stop events of audio overlays: {@link TrackEventType#AUDIO_STARTED},
 * {@link TrackEventType#AUDIO_STOPPED}.
 */
public class AudioOverlayMonitor extends OverlayStopMonitor {

    public AudioOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

    @Override
    public void monitorOverlayStarted(TrackEvent overlayStartEvent) {
        // In case the start repeats for the same overlay
        // we ignore the subsequent starts except the first one.
        boolean shouldTrackAudioStart = !isOverlayMonitored(overlayStartEvent.overlayName);

        // The flag has to be read before super registers the event, since afterwards the overlay
        // always counts as monitored.
        super.monitorOverlayStarted(overlayStartEvent);

        if (shouldTrackAudioStart) {
            // Start audio track only for the first start of the overlay.
            TrackEvent audioStart = TrackEvent.duplicateEventWithAllProperties(overlayStartEvent, TrackEventType.AUDIO_STARTED);
            _handler.onDispatch(audioStart);
        }
    }

    @Override
    public void dispatchOverlayStoppedEvent(String overlayName, TrackEvent overlayStopEvent) {
        // Read before super removes the entry; afterwards this lookup would return null.
        TrackEvent originalOverlayStartEvent = _overlayStartEvents.get(overlayName);
        // First dispatch the overlay stop event
        super.dispatchOverlayStoppedEvent(overlayName, overlayStopEvent);
        // Null when the overlay wasn't monitored, so no audio stop is sent. The copy carries the
        // network and orientation that super just updated on that same object.
        if (originalOverlayStartEvent != null) {
            // Then dispatch the audio stop event based on the original audio overlay event
            TrackEvent audioStop = TrackEvent.duplicateEventWithAllProperties(originalOverlayStartEvent, TrackEventType.AUDIO_STOPPED);
            _handler.onDispatch(audioStop);
        }
    }
}

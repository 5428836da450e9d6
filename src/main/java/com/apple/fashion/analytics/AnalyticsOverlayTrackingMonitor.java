/*
 * Routes overlay start and stop track events to one stop monitor per overlay type, and decides
 * when pending overlays must be reported as stopped. initWithHandler has to run first, because it
 * builds every monitor and the hyperlink cache around one dispatch handler. Hyperlink starts have
 * no stop of their own, so they are cached. They become stop events, along with a flush of several
 * monitors, when a content view leaves the recorded stack (or the screen, in horizontal layout),
 * when the app closes, or when the folio activity finishes. The inner position object holds the
 * folio, stack and screen being compared.
 */
package com.apple.fashion.analytics;

import com.apple.fashion.analytics.overlays.monitors.AudioOverlayMonitor;
import com.apple.fashion.analytics.overlays.monitors.OverlayStopMonitor;
import com.apple.fashion.analytics.overlays.monitors.VideoOverlayMonitor;
import com.apple.fashion.foliomodel.LayoutType;
import com.apple.fashion.signal.Signal;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsOverlayTrackingMonitor {
	
	/**
	 * Each monitor stays null until initWithHandler runs; all of them share the handler passed
	 * there.
	 */
	private OverlayStopMonitor _slideshowMonitor;
	private VideoOverlayMonitor _videoMonitor;
	private OverlayStopMonitor _scrollableFrameMonitor;
	private OverlayStopMonitor _webMonitor;
	private OverlayStopMonitor _imageSequenceMonitor;
	private OverlayStopMonitor _audioMonitor;
	
	/**
	 * Hyperlink start events wait here until a position change or close turns them into stop
	 * events.
	 */
	private List<TrackEvent> _startOnlyOverlayEvents;
	
	/**
	 * A non-null handler marks initialisation as done, so later initWithHandler calls change
	 * nothing.
	 */
	private Signal.Handler<TrackEvent> _handler = null;
	
	private FolioPosition _currentPosition = new FolioPosition();

	@Inject
	public AnalyticsOverlayTrackingMonitor() {}
	
	/**
	 * Only the first call takes effect. Before it, the monitor methods throw NullPointerException
	 * on the null monitors or list.
	 */
	public void initWithHandler(Signal.Handler<TrackEvent> handler) {
		if(_handler == null) {
			_handler = handler;
			_startOnlyOverlayEvents = new LinkedList<TrackEvent>();
			_slideshowMonitor = new OverlayStopMonitor(handler);
			_videoMonitor = new VideoOverlayMonitor(handler);
			_scrollableFrameMonitor = new OverlayStopMonitor(handler);
			_webMonitor = new OverlayStopMonitor(handler);
			_imageSequenceMonitor = new OverlayStopMonitor(handler);
			_audioMonitor = new AudioOverlayMonitor(handler);
		}
	}

	public VideoOverlayMonitor getVideoOverlayMonitor() {
		return _videoMonitor;
	}
	
	public void monitorOverlayStarted(TrackEvent event) {
		// Seeds the position from the first overlay event when none is stored yet, so the next
		// content view compares against where this overlay began.
		_currentPosition.setPositionIfNeeded(event);
		
		// Hyperlinks are only cached. Overlay types not listed fall to default and are dropped.
		switch (event.overlayType) {
			case HYPERLINK:
				_startOnlyOverlayEvents.add(event);
				break;
			case VIDEO:
				_videoMonitor.monitorOverlayStarted(event);
				break;
			case SLIDESHOW:
				_slideshowMonitor.monitorOverlayStarted(event);
				break;
			case SCROLLABLE_FRAME:
				_scrollableFrameMonitor.monitorOverlayStarted(event);
				break;
			case WEBVIEW:
				_webMonitor.monitorOverlayStarted(event);
				break;
			case IMAGE_SEQUENCE:
				_imageSequenceMonitor.monitorOverlayStarted(event);
				break;
			case AUDIO:
				_audioMonitor.monitorOverlayStarted(event);
				break;
			default:
				break;
		}
	}
	
	public void monitorOverlayStopped(TrackEvent event) {
		// HYPERLINK has no case here; its stop event is produced only by
		// dispatchOverlayStoppedEvents.
		switch (event.overlayType) {
			case VIDEO:
				_videoMonitor.monitorOverlayStopped(event);
				break;
			case SLIDESHOW:
				_slideshowMonitor.monitorOverlayStopped(event);
				break;
			case SCROLLABLE_FRAME:
				_scrollableFrameMonitor.monitorOverlayStopped(event);
				break;
			case WEBVIEW:
				_webMonitor.monitorOverlayStopped(event);
				break;
			case IMAGE_SEQUENCE:
				_imageSequenceMonitor.monitorOverlayStopped(event);
				break;
			case AUDIO:
				_audioMonitor.monitorOverlayStopped(event);
				break;
			default:
				break;
		}
	}
	
	public void monitorContentView(TrackEvent event) {
		// For example, in the same folio and stack but on a new screen, a vertical layout keeps
		// the overlays running, while a horizontal layout flushes them and records the new screen.
		if(!_currentPosition.isSameStackAs(event) || (event.folioLayoutType == LayoutType.HORIZONTAL && !_currentPosition.isSameScreenAs(event))) {
			dispatchOverlayStoppedEvents(event);
			_currentPosition.setPositionFrom(event);
		}
	}
	
	public void monitorAppClose(TrackEvent event) {
		dispatchOverlayStoppedEvents(event);
		// An empty position lets the next overlay start or content view seed a fresh one.
		_currentPosition = new FolioPosition();
	}
	
	public void monitorFolioActivityIsFinishing(TrackEvent event) {
		dispatchOverlayStoppedEvents(event);
		_currentPosition = new FolioPosition();
	}
	
	/**
	 * Each cached hyperlink event is reused in place. Its event types are replaced by
	 * FOLIO_OVERLAY_STOP, network and orientation are copied from the triggering event, and the
	 * result is sent through the handler.
	 */
	private void dispatchOverlayStoppedEvents(TrackEvent event) {
		for(TrackEvent overlayEvent : _startOnlyOverlayEvents) {
			overlayEvent.eventTypes.clear();
			overlayEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(overlayEvent, event);
			_handler.onDispatch(overlayEvent);
		}
		// Cleared after the loop, since removing entries inside the for-each would throw
		// ConcurrentModificationException. Clearing also means each hyperlink stop is sent only
		// once.
		_startOnlyOverlayEvents.clear();
		
		_slideshowMonitor.dispatchOverlayStoppedEvents(event);
		_scrollableFrameMonitor.dispatchOverlayStoppedEvents(event);
		_webMonitor.dispatchOverlayStoppedEvents(event);
		_imageSequenceMonitor.dispatchOverlayStoppedEvents(event);
		_audioMonitor.dispatchOverlayStoppedEvents(event);
	}
	
	/**
	 * Returns false for HYPERLINK and other unlisted types, because the hyperlink cache is not
	 * searched here.
	 */
	public boolean isOverlayMonitored(TrackEvent eventToMonitor) {
		boolean inMonitor = false;
		
		switch (eventToMonitor.overlayType) {
			case VIDEO:
				inMonitor = _videoMonitor.isOverlayMonitored(eventToMonitor.overlayName);
				break;
			case SLIDESHOW:
				inMonitor = _slideshowMonitor.isOverlayMonitored(eventToMonitor.overlayName);
				break;
			case SCROLLABLE_FRAME:
				inMonitor = _scrollableFrameMonitor.isOverlayMonitored(eventToMonitor.overlayName);
				break;
			case WEBVIEW:
				inMonitor = _webMonitor.isOverlayMonitored(eventToMonitor.overlayName);
				break;
			case IMAGE_SEQUENCE:
				inMonitor = _imageSequenceMonitor.isOverlayMonitored(eventToMonitor.overlayName);
				break;
			case AUDIO:
				inMonitor = _audioMonitor.isOverlayMonitored(eventToMonitor.overlayName);
				break;
			default:
				break;
		}
		
		return inMonitor;
	}
	
	public boolean shouldSendOverlayStop(TrackEvent eventToCheck) {
		// Starts as true, so HYPERLINK and any other type without a monitor always get a stop
		// sent.
		boolean sendStop = true;
		
		switch (eventToCheck.overlayType) {
			case VIDEO:
				sendStop = _videoMonitor.shouldSendOverlayStop(eventToCheck.overlayName);
				break;
			case SLIDESHOW:
				sendStop = _slideshowMonitor.shouldSendOverlayStop(eventToCheck.overlayName);
				break;
			case SCROLLABLE_FRAME:
				sendStop = _scrollableFrameMonitor.shouldSendOverlayStop(eventToCheck.overlayName);
				break;
			case WEBVIEW:
				sendStop = _webMonitor.shouldSendOverlayStop(eventToCheck.overlayName);
				break;
			case IMAGE_SEQUENCE:
				sendStop = _imageSequenceMonitor.shouldSendOverlayStop(eventToCheck.overlayName);
				break;
			case AUDIO:
				sendStop = _audioMonitor.shouldSendOverlayStop(eventToCheck.overlayName);
				break;
			default:
				break;
		}
		
		return sendStop;
	}
	
	// Finds the engagement type the triggering overlay was started with.
	// Hyperlinks are start-only events, so they are matched by name against
	// the cached start events; every other overlay type asks its monitor.
	public EngagementType getEngagementTypeOfTriggeringOverlay(TrackEvent event) {
		switch (event.triggeringOverlayType) {
			case HYPERLINK:
				for(TrackEvent overlayEvent : _startOnlyOverlayEvents) {
					if(overlayEvent.overlayName != null && overlayEvent.overlayName.equals(event.triggeringOverlayId))
						return EngagementType.USER_INITIATED;
				}
				break;
			case VIDEO:
				return _videoMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
			case SLIDESHOW:
				return _slideshowMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
			case SCROLLABLE_FRAME:
				return _scrollableFrameMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
			case WEBVIEW:
				return _webMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
			case IMAGE_SEQUENCE:
				return _imageSequenceMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
			case AUDIO:
				return _audioMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
			default:
				break;
		}
		
		// Reached for a hyperlink with no cached name match, or for an unlisted type. The caller
		// then gets null rather than a default engagement type.
		return null;
	}
	
	/**
	 * Fields stay null until set. The comparisons call equals on the event's values, so a null id
	 * on the event throws, while a null stored id just compares unequal.
	 */
	private class FolioPosition {
		private String folioFulfillmentId;
		private String stackId;
		private String screenId;
		
		public boolean isSameStackAs(TrackEvent event) {
			return event.folioFulfillmentId.equals(folioFulfillmentId) && (event.stackId.equals(stackId));
		}
		
		public boolean isSameScreenAs(TrackEvent event) {
			// A matching screen id counts only inside the same folio and stack.
			return (event.screenId.equals(screenId)) && isSameStackAs(event);
		}
		
		public void setPositionFrom(TrackEvent event) {
			folioFulfillmentId = event.folioFulfillmentId;
			stackId = event.stackId;
			screenId = event.screenId;
		}
		
		/**
		 * Overwrites the position only while no folio id is stored.
		 */
		public void setPositionIfNeeded(TrackEvent event) {
			if(folioFulfillmentId == null) {
				setPositionFrom(event);
			}
		}
	}
	
}

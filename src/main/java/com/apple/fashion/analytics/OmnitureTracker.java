package com.apple.fashion.analytics;

import android.content.Context;

import com.google.common.base.Strings;

import java.util.Hashtable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands tracked events to the analytics library through CustomAppMeasurement. Each reported event
 * goes out as one link hit named by the event, with its page name, counters and products as
 * variables and its details as context data. It checks no opt-in; TrackerService only passes on
 * events while tracking is enabled.
 */
@Singleton
public class OmnitureTracker
{
    private final CustomAppMeasurement _measurement;

    @Inject
    public OmnitureTracker(Context context)
    {
        _measurement = new CustomAppMeasurement(context);
    }

    public void track(TrackEvent event)
    {
        TrackEventType eventType = event.eventTypes.get(0);

        // The activity helpers drive the library's own session tracking.
        if(eventType == TrackEventType.ACTIVITY_RESUME)
        {
            _measurement.startActivity(event.activity);
            return;
        }
        if(eventType == TrackEventType.ACTIVITY_PAUSE)
        {
            _measurement.stopActivity();
            return;
        }

        // The other helpers have no short name and nothing to report.
        if(eventType.getShortEventName() == null)
        {
            return;
        }

        Hashtable<String, Object> variables = new Hashtable<String, Object>();
        put(variables, "pageName", AnalyticsEventHelper.getOmniturePageName(event));
        // Index 0 is no counter, so those helper events go out without one.
        if(!"event0".equals(eventType.getKey()))
        {
            put(variables, "events", event.getEventsString());
        }
        put(variables, "products", AnalyticsEventHelper.getProductsString(event));
        put(variables, "currencyCode", event.currencyCode);

        Hashtable<String, Object> contextData = new Hashtable<String, Object>();
        put(contextData, "eventContext", AnalyticsEventHelper.getEventContext(event));
        put(contextData, "publicationId", event.publicationId);
        put(contextData, "viewerVersion", event.viewerVersion);
        put(contextData, "applicationVersion", event.applicationVersion);
        put(contextData, "osVersion", event.osVersion);
        put(contextData, "viewerType", event.viewerType);
        put(contextData, "orientation", event.orientation);
        put(contextData, "networkStatus", event.networkStatus);
        put(contextData, "distributionChannel", event.distributionChannel);
        put(contextData, "marketplace", event.marketplace);
        put(contextData, "folioFulfillmentId", event.folioFulfillmentId);
        put(contextData, "folioName", event.folioName);
        put(contextData, "stackId", event.stackId);
        put(contextData, "stackTitle", event.stackTitle);
        put(contextData, "screenId", event.screenId);
        put(contextData, "adTitle", event.adTitle);
        put(contextData, "overlayName", event.overlayName);
        put(contextData, "overlayType", event.overlayType);
        put(contextData, "engagementType", event.engagementType);
        put(contextData, "triggeringOverlayId", event.triggeringOverlayId);
        put(contextData, "triggeringOverlayType", event.triggeringOverlayType);
        put(contextData, "purchaseType", event.purchaseType);
        put(contextData, "productId", event.productId);
        put(contextData, "price", event.price);
        put(contextData, "subscriberId", event.subscriberId);
        put(contextData, "subscriberType", event.subscriberType);
        put(contextData, "downloadState", event.downloadState);
        put(contextData, "errorType", event.errorType);
        put(contextData, "url", event.url);
        put(contextData, "urlDestination", event.urlDestination);
        if(event.videoName != null)
        {
            put(contextData, "videoName", event.videoName);
            put(contextData, "videoOffset", event.videoOffset);
            // Only the start knows the length; 0 means unknown.
            if(event.videoLength > 0)
            {
                put(contextData, "videoLength", event.videoLength);
            }
        }
        put(contextData, "custom1", event.custom1);
        put(contextData, "custom2", event.custom2);
        put(contextData, "custom3", event.custom3);
        put(contextData, "custom4", event.custom4);
        put(contextData, "custom5", event.custom5);
        put(contextData, "custom6", event.custom6);
        put(contextData, "custom7", event.custom7);
        put(contextData, "custom8", event.custom8);
        put(contextData, "custom9", event.custom9);
        put(contextData, "custom10", event.custom10);

        // "o" is the library's link type for custom links.
        _measurement.trackLink(null, event.getName(), "o", variables, contextData);
    }

    /**
     * Hashtable takes no nulls, so unset or empty values (and enum values whose label is null or
     * empty) are left out.
     */
    private static void put(Hashtable<String, Object> table, String key, Object value)
    {
        String text = value == null ? null : value.toString();
        if(!Strings.isNullOrEmpty(text))
        {
            table.put(key, text);
        }
    }
}

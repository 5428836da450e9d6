/*
 * Mutable, publicly writable record of one analytics hit: a list of event types plus optional
 * context fields that callers fill in before reporting. getName and getEventsString read the type
 * list. The two static duplicate methods start a new event of another type from an existing one,
 * copying either only environment fields or most of the context. Copied fields share the source's
 * references.
 */
package com.apple.fashion.analytics;

import android.app.Activity;

import com.apple.fashion.foliomodel.LayoutType;
import com.apple.fashion.foliomodel.SupportedOrientations;
import com.apple.fashion.foliomodel.parser.OverlayType;

import java.util.LinkedList;
import java.util.List;

public class TrackEvent {

    /**
     * Starts at -1 until a caller sets it; neither duplicate method copies it, so copies keep -1.
     */
    public double videoTimePlayed = -1;
    /**
     * The constructor puts the primary type first; getName reads only that one, while
     * getEventsString reads all of them.
     */
    public List<TrackEventType> eventTypes;
    public EngagementType engagementType;
    public String pushNotificationType;
    public String url;
    public double videoLength;
    public double videoOffset;
    public String contentTitle;
    public String folioName;
    public String contentType;
    public PurchaseType purchaseType;
    public String productId;
    public String price;
    public String currencyCode;
    public AnalyticsFolioDownloadErrorType errorType;
    public AnalyticsFolioDownloadPathingState downloadState;
    public NetworkStatus networkStatus;
    public boolean isChangingConfigurations;
    public Activity activity;
    public String activityClassName;
    public String viewerVersion;
    public String applicationVersion;
    /**
     * Defaults to 1 and is not copied by either duplicate method.
     */
    public int units = 1;
    public AnalyticsOrientation orientation;
    public String visitorId;
    public String folioFulfillmentId;
    public String stackId;
    public String stackTitle;
    public String screenId;
    public String overlayName;
    public OverlayType overlayType;
    public String eventContext;
    public String adTitle;
    public String sharingMode;
    public String broker;
    public UrlDestination urlDestination;
    public String startupSource;
    public String downloadSource;
    public AnalyticsMarketPlace distributionChannel;
    public AnalyticsMarketPlace marketplace;
    public ViewerType viewerType;
    public String pushNotificationId;
    public SupportedOrientations folioSupportedOrientations;
    public String publicationId;
    public String trackerServer;
    public String reportSuiteId;
    public String charSet;
    public String custom1;
    public String custom2;
    public String custom3;
    public String custom4;
    public String custom5;
    public String custom6;
    public String custom7;
    public String custom8;
    public String custom9;
    public String custom10;
    public String subscriberId;
    public String subscriberType;
    public LayoutType folioLayoutType;
    public String segmentId;
    public String osVersion;
    public String triggeringOverlayId;
    public String videoName;
    public OverlayType triggeringOverlayType;

    /**
     * Leaves exactly one type in the list, so getName's get(0) finds an element unless a caller
     * empties the list.
     */
    public TrackEvent(TrackEventType trackEventType)
    {
        eventTypes = new LinkedList<>();
        eventTypes.add(trackEventType);
    }

    public String getName() {
        return eventTypes.get(0).toString();
    }


    /**
     * Joins each type's key with commas and then drops the trailing comma. When a purchase start
     * or complete type is present, it keeps the comma and appends "purchase" instead. Example:
     * APP_START alone gives "event1", and APP_START plus FOLIO_PURCHASE_COMPLETE gives
     * "event1,event7,purchase".
     */
    public String getEventsString() {
        StringBuffer sb = new StringBuffer();
        boolean containsPurchase = false;
        for (TrackEventType eventType : eventTypes) {
            sb.append(eventType.getKey());
            sb.append(",");
            if ((eventType == TrackEventType.FOLIO_PURCHASE_START) || (eventType == TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
                containsPurchase = true;
            }
        }
        if(!containsPurchase) {
            // Cuts the comma left after the last key.
            return sb.substring(0, sb.length()-1);
        }
        else {
            // The last comma stays as the separator before the purchase marker.
            return sb.append("purchase").toString();
        }
    }

    /**
     * Creates an event of the given type carrying only the source's publication, segment, visitor,
     * version, device, market, currency and tracker settings. Content, purchase, media and custom
     * fields stay unset.
     */
    public static TrackEvent duplicateEventWithBasicProperties(TrackEvent sourceEvent, TrackEventType eventType)
    {
        TrackEvent duplicateEvent = new TrackEvent(eventType);

        duplicateEvent.publicationId = sourceEvent.publicationId;
        duplicateEvent.segmentId = sourceEvent.segmentId;
        duplicateEvent.visitorId = sourceEvent.visitorId;

        duplicateEvent.viewerVersion = sourceEvent.viewerVersion;
        duplicateEvent.applicationVersion = sourceEvent.applicationVersion;
        duplicateEvent.osVersion = sourceEvent.osVersion;
        duplicateEvent.orientation = sourceEvent.orientation;
        duplicateEvent.networkStatus = sourceEvent.networkStatus;
        duplicateEvent.distributionChannel = sourceEvent.distributionChannel;
        duplicateEvent.marketplace = sourceEvent.marketplace;
        duplicateEvent.viewerType = sourceEvent.viewerType;
        duplicateEvent.currencyCode = sourceEvent.currencyCode;
        duplicateEvent.charSet = sourceEvent.charSet;

        duplicateEvent.reportSuiteId = sourceEvent.reportSuiteId;
        duplicateEvent.trackerServer = sourceEvent.trackerServer;

        return duplicateEvent;
    }

    /**
     * Starts from the basic copy and adds content, purchase, subscriber, download, URL, video,
     * custom, startup and push fields. Still not copied are videoTimePlayed, units, productId,
     * activity, activityClassName, isChangingConfigurations, the folio layout and orientation
     * fields and the triggering overlay fields, so these keep their defaults.
     */
    public static TrackEvent duplicateEventWithAllProperties(TrackEvent sourceEvent, TrackEventType eventType)
    {
        TrackEvent eventToReturn = duplicateEventWithBasicProperties(sourceEvent, eventType);

        eventToReturn.folioFulfillmentId = sourceEvent.folioFulfillmentId;
        eventToReturn.stackId = sourceEvent.stackId;
        eventToReturn.screenId = sourceEvent.screenId;
        eventToReturn.contentTitle = sourceEvent.contentTitle;
        eventToReturn.overlayName = sourceEvent.overlayName;
        eventToReturn.overlayType = sourceEvent.overlayType;
        eventToReturn.eventContext = sourceEvent.eventContext;
        eventToReturn.folioName = sourceEvent.folioName;
        eventToReturn.adTitle = sourceEvent.adTitle;
        eventToReturn.contentType = sourceEvent.contentType;
        eventToReturn.stackTitle = sourceEvent.stackTitle;
        eventToReturn.purchaseType = sourceEvent.purchaseType;
        eventToReturn.subscriberId = sourceEvent.subscriberId;
        eventToReturn.subscriberType = sourceEvent.subscriberType;

        eventToReturn.errorType = sourceEvent.errorType;
        eventToReturn.downloadState = sourceEvent.downloadState;

        eventToReturn.sharingMode = sourceEvent.sharingMode;
        eventToReturn.videoName = sourceEvent.videoName;

        eventToReturn.url = sourceEvent.url;
        eventToReturn.urlDestination = sourceEvent.urlDestination;
        eventToReturn.videoLength = sourceEvent.videoLength;
        eventToReturn.videoOffset = sourceEvent.videoOffset;
        eventToReturn.broker = sourceEvent.broker;
        eventToReturn.price = sourceEvent.price;
        eventToReturn.custom1 = sourceEvent.custom1;
        eventToReturn.custom2 = sourceEvent.custom2;
        eventToReturn.custom3 = sourceEvent.custom3;
        eventToReturn.custom4 = sourceEvent.custom4;
        eventToReturn.custom5 = sourceEvent.custom5;
        eventToReturn.custom6 = sourceEvent.custom6;
        eventToReturn.custom7 = sourceEvent.custom7;
        eventToReturn.custom8 = sourceEvent.custom8;
        eventToReturn.custom9 = sourceEvent.custom9;
        eventToReturn.custom10 = sourceEvent.custom10;

        eventToReturn.startupSource = sourceEvent.startupSource;
        eventToReturn.pushNotificationId = sourceEvent.pushNotificationId;

        eventToReturn.engagementType = sourceEvent.engagementType;
        eventToReturn.pushNotificationType = sourceEvent.pushNotificationType;
        eventToReturn.downloadSource = sourceEvent.downloadSource;

        return eventToReturn;
    }
}

package com.apple.fashion.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.LayoutType;
import com.apple.fashion.foliomodel.SupportedOrientations;
import com.apple.fashion.foliomodel.parser.OverlayType;
import com.apple.fashion.folioview.FolioActivity;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.NetworkUtils;
import com.apple.fashion.utils.PreferencesService;
import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds the analytics events of the app and hands them to the OmnitureTracker. Nothing is tracked
 * while the user has switched analytics off.
 *
 * It keeps the folio and article being read (set by AnalyticsFolioController), so folio events
 * carry the current position, and it follows every activity to report app start, install and
 * close through the AnalyticsAppStartCloseMonitor. Overlay starts and stops go through the
 * AnalyticsOverlayTrackingMonitor, which sends each stop once.
 *
 * A folio's id is reported as its fulfillment id and its issue id as its name.
 */
@Singleton
public class TrackerService
{
    private final Application _application;
    private final PreferencesService _preferencesService;
    private final SettingsService _settingsService;
    private final NetworkUtils _networkUtils;
    private final DeviceUtils _deviceUtils;
    private final AnalyticsAppStartCloseMonitor _appStartCloseMonitor;
    private final AnalyticsOverlayTrackingMonitor _overlayTrackingMonitor;
    private final OmnitureTracker _omnitureTracker;
    private final SignalFactory.SignalImpl<Boolean> _trackerEnabledSignal;

    private final String _applicationVersion;
    private final AnalyticsMarketPlace _distributionChannel;

    // The folio being read; _folioId is null outside a folio.
    private String _folioId = null;
    private String _issueId = null;
    private PurchaseType _purchaseType = null;
    private String _subscriberId = null;
    private String _subscriberType = null;
    private SupportedOrientations _folioSupportedOrientations = null;

    // The article being read and the screen shown in it.
    private int _currentStackIndex = -1;
    private int _currentScreenIndex = -1;
    private String _articleTitle = null;
    private boolean _isAdvertisement = false;
    private LayoutType _articleLayoutType = null;

    private boolean _isFolioActivityRecreatedDueToChangingConfiguration = false;

    /**
     * Receives the events that the monitors produce.
     */
    private final Signal.Handler<TrackEvent> _monitorHandler = new Signal.Handler<TrackEvent>()
    {
        @Override
        public void onDispatch(TrackEvent event)
        {
            dispatch(event);
        }
    };

    /**
     * Kept in a field, since shared preferences hold their listeners weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener _preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            if(_application.getString(R.string.preference_tracking_key).equals(key))
            {
                _trackerEnabledSignal.dispatch(getTrackerEnabled());
            }
        }
    };

    @Inject
    public TrackerService(Application application, PreferencesService preferencesService, SettingsService settingsService,
                          NetworkUtils networkUtils, DeviceUtils deviceUtils, SignalFactory signalFactory,
                          AnalyticsAppStartCloseMonitor appStartCloseMonitor, AnalyticsOverlayTrackingMonitor overlayTrackingMonitor,
                          OmnitureTracker omnitureTracker)
    {
        _application = application;
        _preferencesService = preferencesService;
        _settingsService = settingsService;
        _networkUtils = networkUtils;
        _deviceUtils = deviceUtils;
        _appStartCloseMonitor = appStartCloseMonitor;
        _overlayTrackingMonitor = overlayTrackingMonitor;
        _omnitureTracker = omnitureTracker;
        _trackerEnabledSignal = signalFactory.createSignal();

        _applicationVersion = _deviceUtils.getMarketingVersion();
        _distributionChannel = AnalyticsMarketPlace.getDistributionChannel(
                application.getPackageManager().getInstallerPackageName(application.getPackageName()));

        _appStartCloseMonitor.initWithHandler(_monitorHandler);
        _overlayTrackingMonitor.initWithHandler(_monitorHandler);
        _preferencesService.registerOnChangedListener(_preferenceChangeListener);
        // Activities started before this service exists are not seen.
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
    }

    ///////////////////////////
    // Settings
    ///////////////////////////

    /**
     * The user's choice in the settings or the opt-in prompt. Until the user chooses, tracking is
     * on unless the app asks the user to opt in.
     */
    public boolean getTrackerEnabled()
    {
        Boolean enabled = _preferencesService.getBoolean(R.string.preference_tracking_key);
        if(enabled == null)
        {
            Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
            enabled = showOptInDialog == null || !showOptInDialog;
        }
        return enabled;
    }

    /**
     * Dispatches the new enabled state whenever the user changes it.
     */
    public Signal<Boolean> getTrackerEnabledSignal()
    {
        return _trackerEnabledSignal;
    }

    ///////////////////////////
    // Folio position
    ///////////////////////////

    public synchronized void setFolio(String folioId, String issueId, PurchaseType purchaseType, String subscriberId, String subscriberType,
                                      SupportedOrientations supportedOrientations)
    {
        _folioId = folioId;
        _issueId = issueId;
        _purchaseType = purchaseType;
        _subscriberId = subscriberId;
        _subscriberType = subscriberType;
        _folioSupportedOrientations = supportedOrientations;
        clearArticleInformation();
    }

    public synchronized void setArticleInformation(String title, boolean isAdvertisement, int articleIndex, LayoutType layoutType)
    {
        _articleTitle = title;
        _isAdvertisement = isAdvertisement;
        _currentStackIndex = articleIndex;
        _articleLayoutType = layoutType;
    }

    /**
     * True while the folio activity is being destroyed only to be recreated, as on rotation.
     */
    public synchronized boolean isFolioActivityRecreatedDueToChangingConfiguration()
    {
        return _isFolioActivityRecreatedDueToChangingConfiguration;
    }

    ///////////////////////////
    // Folio content
    ///////////////////////////

    /**
     * Counts a view of the given screen of the current article, as an ad or an editorial view.
     */
    public synchronized void trackFolioContentView(int screenIndex)
    {
        _currentScreenIndex = screenIndex;
        if(!getTrackerEnabled())
        {
            return;
        }

        TrackEvent event = createFolioEvent(TrackEventType.FOLIO_CONTENT_VIEW, _currentStackIndex, screenIndex);
        if(_isAdvertisement)
        {
            event.eventTypes.add(TrackEventType.FOLIO_AD_VIEW);
            event.adTitle = _articleTitle;
        }
        else
        {
            event.eventTypes.add(TrackEventType.FOLIO_EDIT_VIEW);
        }

        // Overlays left open at the previous position are stopped before the new view is sent.
        _overlayTrackingMonitor.monitorContentView(event);
        dispatch(event);
    }

    public synchronized void trackFolioEndOfArticleReached()
    {
        if(getTrackerEnabled())
        {
            dispatch(createFolioEvent(TrackEventType.FOLIO_ARTICLE_END_REACHED, _currentStackIndex, _currentScreenIndex));
        }
    }

    ///////////////////////////
    // Overlays
    ///////////////////////////

    /**
     * No event type stands for an overlay coming into view, so nothing is sent.
     */
    public void trackFolioOverlayView(String overlayName, OverlayType overlayType, int stackIndex, int screenIndex)
    {
        DpsLog.d(DpsLogCategory.ANALYTICS, "Overlay %s (%s) in view at stack %d, screen %d", overlayName, overlayType, stackIndex, screenIndex);
    }

    /**
     * A start is sent once; further starts are ignored until the overlay's stop has been sent.
     */
    public synchronized void trackFolioOverlayStarted(String overlayName, OverlayType overlayType, int stackIndex, int screenIndex,
                                                      EngagementType engagementType, String triggeringOverlayName,
                                                      OverlayType triggeringOverlayType)
    {
        if(!getTrackerEnabled())
        {
            return;
        }

        TrackEvent event = createFolioEvent(TrackEventType.FOLIO_OVERLAY_START, stackIndex, screenIndex);
        event.overlayName = overlayName;
        event.overlayType = overlayType;
        event.engagementType = engagementType;
        event.triggeringOverlayId = triggeringOverlayName;
        event.triggeringOverlayType = triggeringOverlayType;

        if(!_overlayTrackingMonitor.isOverlayMonitored(event))
        {
            // Sent before the monitor keeps it, since the monitor later reuses it as the stop.
            dispatch(event);
            _overlayTrackingMonitor.monitorOverlayStarted(event);
        }
    }

    /**
     * A user-initiated start at the article and screen being shown.
     */
    public synchronized void trackFolioOverlayStartedAtCurrentPosition(String overlayId, OverlayType overlayType)
    {
        trackFolioOverlayStarted(overlayId, overlayType, _currentStackIndex, _currentScreenIndex, EngagementType.USER_INITIATED, null, null);
    }

    /**
     * The monitor sends the stop from the overlay's start event; stops of overlays whose start was
     * not kept are dropped.
     */
    public synchronized void trackFolioOverlayStopped(String overlayName, OverlayType overlayType)
    {
        if(!getTrackerEnabled())
        {
            return;
        }

        // Only its network state and orientation are used.
        TrackEvent event = createEvent(TrackEventType.FOLIO_OVERLAY_STOP);
        event.overlayName = overlayName;
        event.overlayType = overlayType;
        _overlayTrackingMonitor.monitorOverlayStopped(event);
    }

    public synchronized void trackFolioVideoOverlayStarted(String overlayName, int stackIndex, int screenIndex, int startingPositionSec, int durationSec)
    {
        if(getTrackerEnabled())
        {
            TrackEvent event = createVideoEvent(TrackEventType.FOLIO_VIDEO_START, overlayName, stackIndex, screenIndex, startingPositionSec);
            event.videoLength = durationSec;
            dispatch(event);
        }
    }

    public synchronized void trackFolioVideoOverlayStopped(String overlayName, int stackIndex, int screenIndex, int videoPositionSec)
    {
        if(getTrackerEnabled())
        {
            dispatch(createVideoEvent(TrackEventType.FOLIO_VIDEO_STOP, overlayName, stackIndex, screenIndex, videoPositionSec));
        }
    }

    public synchronized void trackFolioVideoOverlayPaused(String overlayName, int stackIndex, int screenIndex, int videoPositionSec)
    {
        if(getTrackerEnabled())
        {
            dispatch(createVideoEvent(TrackEventType.FOLIO_VIDEO_PAUSE, overlayName, stackIndex, screenIndex, videoPositionSec));
        }
    }

    public synchronized void trackFolioVideoOverlayResumed(String overlayName, int stackIndex, int screenIndex, int videoPositionSec)
    {
        if(getTrackerEnabled())
        {
            dispatch(createVideoEvent(TrackEventType.FOLIO_VIDEO_RESUME, overlayName, stackIndex, screenIndex, videoPositionSec));
        }
    }

    /**
     * Inside a folio the click is a folio event at the current position; elsewhere it is an app
     * event.
     */
    public synchronized void trackURLClicks(String url, UrlDestination urlDestination, String overlayId, OverlayType overlayType)
    {
        if(!getTrackerEnabled())
        {
            return;
        }

        TrackEvent event = _folioId != null
                ? createFolioEvent(TrackEventType.FOLIO_URL_CLICK, _currentStackIndex, _currentScreenIndex)
                : createEvent(TrackEventType.APP_URL_CLICK);
        event.url = url;
        event.urlDestination = urlDestination;
        event.overlayName = overlayId;
        event.overlayType = overlayType;
        dispatch(event);
    }

    ///////////////////////////
    // Purchases and custom events
    ///////////////////////////

    /**
     * eventType is FOLIO_PURCHASE_START or FOLIO_PURCHASE_COMPLETE.
     */
    public synchronized void trackFolioPurchase(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioId, String issueId,
                                                String price, String priceAmountMicros, String priceCurrencyCode)
    {
        if(getTrackerEnabled())
        {
            dispatch(createPurchaseEvent(eventType, purchaseType, productId, folioId, issueId, price, priceAmountMicros, priceCurrencyCode));
        }
    }

    /**
     * A purchase reported by the web content, with its position and custom variables.
     */
    public synchronized void trackFolioPurchaseExtra(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioId, String issueId,
                                                     String price, String priceAmountMicros, String priceCurrencyCode,
                                                     String screenId, String stackId, String stackTitle,
                                                     String custom1, String custom2, String custom3, String custom4, String custom5,
                                                     String custom6, String custom7, String custom8, String custom9, String custom10)
    {
        if(!getTrackerEnabled())
        {
            return;
        }

        TrackEvent event = createPurchaseEvent(eventType, purchaseType, productId, folioId, issueId, price, priceAmountMicros, priceCurrencyCode);
        setWebContentVariables(event, screenId, stackId, stackTitle, custom1, custom2, custom3, custom4, custom5, custom6, custom7, custom8, custom9, custom10);
        dispatch(event);
    }

    /**
     * eventType is one of CUSTOM_EVENT1 to CUSTOM_EVENT10.
     */
    public synchronized void trackCustom(TrackEventType eventType, String productId, String issueId, String price,
                                         String screenId, String stackId, String stackTitle,
                                         String custom1, String custom2, String custom3, String custom4, String custom5,
                                         String custom6, String custom7, String custom8, String custom9, String custom10)
    {
        if(!getTrackerEnabled())
        {
            return;
        }

        TrackEvent event = createEvent(eventType);
        event.productId = productId;
        event.folioName = issueId;
        event.price = price;
        setWebContentVariables(event, screenId, stackId, stackTitle, custom1, custom2, custom3, custom4, custom5, custom6, custom7, custom8, custom9, custom10);
        dispatch(event);
    }

    ///////////////////////////
    // Folio downloads
    ///////////////////////////

    public synchronized void trackFolioDownloadStarted(String folioId, String issueId, PurchaseType purchaseType, String subscriberId, String subscriberType)
    {
        if(getTrackerEnabled())
        {
            dispatch(createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_START, folioId, issueId, purchaseType, subscriberId, subscriberType,
                    AnalyticsFolioDownloadPathingState.USER_STARTED));
        }
    }

    /**
     * A paused download going on is reported as a change of its download state.
     */
    public synchronized void trackFolioDownloadResume(String folioId)
    {
        if(getTrackerEnabled())
        {
            TrackEvent event = createEvent(TrackEventType.FOLIO_DOWNLOAD_HELPER);
            event.folioFulfillmentId = folioId;
            event.downloadState = AnalyticsFolioDownloadPathingState.USER_STARTED;
            dispatch(event);
        }
    }

    public synchronized void trackFolioDownloadPause(Folio folio, AnalyticsFolioDownloadPathingState pathingState)
    {
        if(getTrackerEnabled())
        {
            dispatch(createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_HELPER, folio, pathingState));
        }
    }

    public synchronized void trackFolioDownloadCompleted(String folioId, String issueId, PurchaseType purchaseType, String subscriberId, String subscriberType)
    {
        if(getTrackerEnabled())
        {
            dispatch(createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE, folioId, issueId, purchaseType, subscriberId, subscriberType,
                    AnalyticsFolioDownloadPathingState.COMPLETED));
        }
    }

    public synchronized void trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType errorType)
    {
        if(getTrackerEnabled())
        {
            TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL, folio, AnalyticsFolioDownloadPathingState.FAILED);
            event.errorType = errorType;
            dispatch(event);
        }
    }

    public synchronized void trackFolioDownloadRecoverableError(Folio folio, AnalyticsFolioDownloadErrorType errorType)
    {
        if(getTrackerEnabled())
        {
            TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR, folio, AnalyticsFolioDownloadPathingState.PAUSED_BY_ERROR);
            event.errorType = errorType;
            dispatch(event);
        }
    }

    public synchronized void trackFolioDownloadCancelled(Folio folio)
    {
        if(getTrackerEnabled())
        {
            dispatch(createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_CANCEL, folio, AnalyticsFolioDownloadPathingState.CANCELLED));
        }
    }

    ///////////////////////////
    // Private Methods
    ///////////////////////////

    /**
     * The one way out to the tracker; events that the monitors produce come here too, so nothing
     * leaves while tracking is off.
     */
    private synchronized void dispatch(TrackEvent event)
    {
        if(event.eventTypes.get(0) == TrackEventType.APP_CLOSE)
        {
            // Overlays still open end with the app; their stops go out before the close.
            _overlayTrackingMonitor.monitorAppClose(event);
        }

        if(getTrackerEnabled())
        {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Tracking %s", event.getName());
            _omnitureTracker.track(event);
        }
    }

    /**
     * An event with the app, device and session properties.
     */
    private TrackEvent createEvent(TrackEventType eventType)
    {
        TrackEvent event = new TrackEvent(eventType);
        event.publicationId = _settingsService.getString("AccountId");
        event.viewerVersion = MainApplication.VIEWER_VERSION.toString();
        event.applicationVersion = _applicationVersion;
        event.osVersion = Build.VERSION.RELEASE;
        event.viewerType = _settingsService.isAdobeContentViewer() ? ViewerType.DEVELOPMENT : ViewerType.DISTRIBUTION;
        event.orientation = getCurrentOrientation();
        event.networkStatus = _networkUtils.isOnline() ? NetworkStatus.ONLINE : NetworkStatus.OFFLINE;
        event.distributionChannel = _distributionChannel;
        event.marketplace = AnalyticsMarketPlace.getAnalyticsMarketplace(_settingsService.getMarketplace());
        return event;
    }

    /**
     * An event of the current folio at the given article and screen.
     */
    private TrackEvent createFolioEvent(TrackEventType eventType, int stackIndex, int screenIndex)
    {
        TrackEvent event = createEvent(eventType);
        event.folioFulfillmentId = _folioId;
        event.folioName = _issueId;
        event.purchaseType = _purchaseType;
        event.subscriberId = _subscriberId;
        event.subscriberType = _subscriberType;
        event.folioSupportedOrientations = _folioSupportedOrientations;
        event.stackId = String.valueOf(stackIndex);
        event.screenId = String.valueOf(screenIndex);
        if(stackIndex == _currentStackIndex)
        {
            event.stackTitle = _articleTitle;
            event.folioLayoutType = _articleLayoutType;
        }

        // A folio shown in one orientation only is reported in that orientation.
        if(TrackEventType.isFolioRelatedEvent(eventType))
        {
            event.orientation = AnalyticsEventHelper.getOrientationForFolio(_folioSupportedOrientations, event.orientation);
        }
        return event;
    }

    private TrackEvent createVideoEvent(TrackEventType eventType, String overlayName, int stackIndex, int screenIndex, int videoPositionSec)
    {
        TrackEvent event = createFolioEvent(eventType, stackIndex, screenIndex);
        event.overlayName = overlayName;
        event.overlayType = OverlayType.VIDEO;
        event.videoName = overlayName;
        event.videoOffset = videoPositionSec;
        // Takes the engagement type that the video overlay was started with.
        return _overlayTrackingMonitor.getVideoOverlayMonitor().updateEventFromStart(event);
    }

    private TrackEvent createPurchaseEvent(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioId, String issueId,
                                           String price, String priceAmountMicros, String priceCurrencyCode)
    {
        TrackEvent event = createEvent(eventType);
        event.purchaseType = purchaseType;
        event.productId = productId;
        event.folioFulfillmentId = folioId;
        event.folioName = issueId;

        // The store's amount in micros is exact; the formatted price is the fallback. A decimal
        // comma would split the products string, so the price always uses a point.
        if(!Strings.isNullOrEmpty(priceAmountMicros))
        {
            event.price = AnalyticsEventHelper.getPriceFromPriceAmountMicros(priceAmountMicros).replace(',', '.');
        }
        else
        {
            event.price = AnalyticsEventHelper.getPriceFromFormattedPrice(price);
        }

        if(!Strings.isNullOrEmpty(priceCurrencyCode))
        {
            event.currencyCode = priceCurrencyCode;
        }
        else if(!Strings.isNullOrEmpty(price))
        {
            event.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(price);
        }
        return event;
    }

    private TrackEvent createDownloadEvent(TrackEventType eventType, Folio folio, AnalyticsFolioDownloadPathingState pathingState)
    {
        return createDownloadEvent(eventType, folio.getId(), folio.getIssueId(), PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
                folio.getSubscriberId(), folio.getSubscriberType(), pathingState);
    }

    private TrackEvent createDownloadEvent(TrackEventType eventType, String folioId, String issueId, PurchaseType purchaseType,
                                           String subscriberId, String subscriberType, AnalyticsFolioDownloadPathingState pathingState)
    {
        TrackEvent event = createEvent(eventType);
        event.folioFulfillmentId = folioId;
        event.folioName = issueId;
        event.purchaseType = purchaseType;
        event.subscriberId = subscriberId;
        event.subscriberType = subscriberType;
        event.downloadState = pathingState;
        return event;
    }

    /**
     * The position and custom variables that web content reports with its events.
     */
    private static void setWebContentVariables(TrackEvent event, String screenId, String stackId, String stackTitle,
                                               String custom1, String custom2, String custom3, String custom4, String custom5,
                                               String custom6, String custom7, String custom8, String custom9, String custom10)
    {
        event.screenId = screenId;
        event.stackId = stackId;
        event.stackTitle = stackTitle;
        event.custom1 = custom1;
        event.custom2 = custom2;
        event.custom3 = custom3;
        event.custom4 = custom4;
        event.custom5 = custom5;
        event.custom6 = custom6;
        event.custom7 = custom7;
        event.custom8 = custom8;
        event.custom9 = custom9;
        event.custom10 = custom10;
    }

    private TrackEvent createActivityEvent(TrackEventType eventType, Activity activity)
    {
        TrackEvent event = createEvent(eventType);
        event.activity = activity;
        event.activityClassName = activity.getClass().getName();
        event.isChangingConfigurations = activity.isChangingConfigurations();
        return event;
    }

    private void clearArticleInformation()
    {
        _currentStackIndex = -1;
        _currentScreenIndex = -1;
        _articleTitle = null;
        _isAdvertisement = false;
        _articleLayoutType = null;
    }

    /**
     * Flipped means turned half way from the device's natural position, or a quarter turn the
     * other way from its usual one (reverse landscape on phones, reverse portrait on tablets).
     */
    private AnalyticsOrientation getCurrentOrientation()
    {
        int rotation = _deviceUtils.getCurrentRotation();
        int reverseQuarterTurn = _deviceUtils.getDefaultOrientation() == Orientation.PORTRAIT ? Surface.ROTATION_270 : Surface.ROTATION_90;
        boolean isFlipped = rotation == Surface.ROTATION_180 || rotation == reverseQuarterTurn;

        if(_deviceUtils.getCurrentOrientation() == Orientation.LANDSCAPE)
        {
            return isFlipped ? AnalyticsOrientation.LANDSCAPE_FLIPPED : AnalyticsOrientation.LANDSCAPE;
        }
        return isFlipped ? AnalyticsOrientation.PORTRAIT_FLIPPED : AnalyticsOrientation.PORTRAIT;
    }

    private synchronized void onActivityStarted(Activity activity)
    {
        _appStartCloseMonitor.monitorActivityStarted(createActivityEvent(TrackEventType.ACTIVITY_START, activity));
    }

    private synchronized void onActivityResumed(Activity activity)
    {
        dispatch(createActivityEvent(TrackEventType.ACTIVITY_RESUME, activity));
    }

    private synchronized void onActivityPaused(Activity activity)
    {
        TrackEvent event = createActivityEvent(TrackEventType.ACTIVITY_PAUSE, activity);
        if(activity instanceof FolioActivity && activity.isFinishing())
        {
            // Leaving the folio ends its open overlays and its position.
            _overlayTrackingMonitor.monitorFolioActivityIsFinishing(event);
            setFolio(null, null, null, null, null, null);
        }
        dispatch(event);
    }

    private synchronized void onActivityStopped(Activity activity)
    {
        _appStartCloseMonitor.monitorActivityStopped(createActivityEvent(TrackEventType.ACTIVITY_STOP, activity));
    }

    private synchronized void onActivityDestroyed(Activity activity)
    {
        // FolioActivity asks for this later in its onDestroy, after super.onDestroy() has run this.
        if(activity instanceof FolioActivity)
        {
            _isFolioActivityRecreatedDueToChangingConfiguration = activity.isChangingConfigurations();
        }
    }

    private class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            TrackerService.this.onActivityStarted(activity);
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            TrackerService.this.onActivityResumed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            TrackerService.this.onActivityPaused(activity);
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            TrackerService.this.onActivityStopped(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            TrackerService.this.onActivityDestroyed(activity);
        }
    }
}

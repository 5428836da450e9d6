package com.apple.fashion.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.apple.fashion.signal.Signal;
import com.apple.fashion.utils.SharedPreferencesFactory;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * AnalyticsAppStartCloseMonitor aggregates activity events to determine whether
 * a app-start or close event needs to be sent.
 */
@Singleton
public class AnalyticsAppStartCloseMonitor
{
    ////////////////////////////
    // Private Instance Members
    ////////////////////////////
    private boolean _shouldDispatchStartupEvent;
    /**
     * Holds one entry per started activity, duplicates included, in start order. It stays null
     * until initWithHandler runs.
     */
    private List<String> _startedActivities;
    private Signal.Handler<TrackEvent> _handler = null;

    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    ///////////////////////////////////////
    // Public Construction and Destruction
    ///////////////////////////////////////
    @Inject
    public AnalyticsAppStartCloseMonitor()
    {
    }


    ///////////////////////
    // Public Methods
    ///////////////////////

    /**
     * Binds the handler that receives the app-start, app-install and app-close events.
     *
     * @param handler
     *            The handler.
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler)
    {
        // only the first initialization takes effect
        if(_handler == null)
        {
            _handler = handler;

            _startedActivities = new LinkedList<String>();
            _shouldDispatchStartupEvent = true;
        }
    }

    /**
     * Tracks the started activity and optionally dispatches the app-start event.
     *
     * Also dispatches the app-install event if startup is on fresh install.
     *
     * @param trackEvent
     *            The event which contains details of the activity which was
     *            started.
     */
    public void monitorActivityStarted(TrackEvent trackEvent)
    {
        // Events arriving before initWithHandler are ignored, so the null list is never touched.
        if(_handler != null)
        {
            _startedActivities.add(trackEvent.activityClassName);

            if(_shouldDispatchStartupEvent)
            {
                trackEvent.activity.getCacheDir(); // touches the cache directory before dispatching
                TrackEvent appStartevent = TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_START);

                _handler.onDispatch(appStartevent);

                // The install check runs after APP_START is dispatched, so APP_INSTALL always
                // follows APP_START. The flag is written only once both have been dispatched.
                if(isFreshInstall())
                {
                    TrackEvent appInstallevent = TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_INSTALL);
                    _handler.onDispatch(appInstallevent);
                    persistInstalledFlag();
                }

                // Cleared so later activity starts in the same session do not resend APP_START.
                // Only an APP_CLOSE sets it again.
                _shouldDispatchStartupEvent = false;
            }
        }
    }

    /**
     * Returns the live list rather than a copy, and null before initWithHandler.
     */
    public List<String> getStartedActivitiesList()
    {
        return _startedActivities;
    }

    /**
     * Tracks the stopped activity and optionally dispatches the app-close event.
     *
     * @param trackEvent
     *            The event which contains details of the activity which was stopped.
     */
    public void monitorActivityStopped(TrackEvent trackEvent)
    {
        if(_handler != null)
        {
            // remove drops a single matching entry. A stop for an activity that was never recorded
            // dispatches nothing.
            if(_startedActivities.remove(trackEvent.activityClassName))
            {
                // A stop during a configuration change never closes the app, even for the last
                // activity. The startup flag therefore stays false, and the restarted activity
                // sends no second APP_START.
                if(!trackEvent.isChangingConfigurations && _startedActivities.size() == 0)
                {
                    TrackEvent appCloseEvent = TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_CLOSE);
                    _handler.onDispatch(appCloseEvent);
                    _shouldDispatchStartupEvent = true;
                }
            }
        }
    }

    private boolean isFreshInstall()
    {
        // A missing key counts as a fresh install.
        return !_sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE).getBoolean("appInstalled", false);
    }

    private void persistInstalledFlag()
    {

        SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("appInstalled", true);
        editor.apply();
    }
}

/*
 * Tracks the device's active network, caching its NetworkInfo and connected flag, and publishes
 * every change on a signal. Activity resume and pause callbacks drive a reference count, so the
 * connectivity broadcast receiver is registered on the first monitor call and unregistered when
 * the last one stops. Broadcasts and manual refreshes all funnel into the synchronized
 * updateNetworkInfo(NetworkInfo), which compares field by field and logs and dispatches only when
 * something differs. Callers read the cached state through isOnline, getNetworkInfo and the
 * signal.
 */
package com.apple.fashion.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.apple.fashion.MainApplication;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils {

    Context _context;
    private boolean _isConnected = false;
    private NetworkInfo _networkInfo = null;
    private ConnectivityManager _connectivityManager;
    /**
     * Number of outstanding monitorNetworkState calls not yet matched by
     * stopMonitoringNetworkState.
     */
    private int _monitorCount = 0;
    private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;

    @Inject
    public NetworkUtils(SignalFactory signalFactory, ConnectivityManager connectivityManager, Application application) {
        // The application context registers and unregisters the receiver, so both calls reach the
        // same context.
        _context = MainApplication.getAppContext();
        _connectivityManager = connectivityManager;

        // On a switch from activity A to B, A's pause drops the count from 1 to 0 and unregisters,
        // then B's resume registers again and refreshes.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                stopMonitoringNetworkState();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                monitorNetworkState();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });
        
        _networkChangedSignal = signalFactory.createSignal();
    }

    public synchronized void monitorNetworkState() {
        // Example: from 0, the first call registers the receiver, refreshes and moves to 1, while
        // a second call only moves to 2.
        if (_monitorCount == 0) {
            IntentFilter filt = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            _context.registerReceiver(_connectivityReceiver, filt);
            // Refreshes at once so the cache matches the current network without waiting for a
            // broadcast.
            updateNetworkInfo();
        }

        ++_monitorCount;
    }

    public synchronized void stopMonitoringNetworkState() {
        // Checked before the decrement, so the receiver is removed only when the last monitor
        // leaves.
        if (_monitorCount == 1) {
            _context.unregisterReceiver(_connectivityReceiver);
        }
        // Unmatched stop calls at zero are ignored, and the count never goes negative.
        if (_monitorCount > 0) {
            --_monitorCount;
        }
    }

    /**
     * Manually kick the NetworkUtils to update its network info. This can be
     * used to pass the newly detected network to your subscribers.
     */
    public void updateNetworkInfo() {
        // Looks up the manager from the application context on each call instead of using the
        // injected field.
        ConnectivityManager connMgr = (ConnectivityManager) MainApplication.getAppContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        updateNetworkInfo(connMgr.getActiveNetworkInfo());
    }


    synchronized void updateNetworkInfo(NetworkInfo networkInfo) {

        // Fallback when none was injected; the manager is also used for the metered check in the
        // log line and in isNetworkMetered.
        if (_connectivityManager == null) {
            _connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        boolean dispatch = false;
        // A different info, including a change to or from null, replaces the cache, and null
        // counts as offline.
        if (!areNetworkInfosEqual(_networkInfo, networkInfo)) {
            dispatch = true;
            _networkInfo = networkInfo;
            _isConnected = (_networkInfo != null) ? _networkInfo.isConnected() : false;
        } else if (_networkInfo != null) {
            boolean isConnected = _networkInfo.isConnected();
            if (isConnected != _isConnected) {
                _isConnected = isConnected;
                dispatch = true;
            }
        }

        if (dispatch) {
            if (_networkInfo != null) {
                DpsLog.d(DpsLogCategory.UTILS, "Network: %s",
                        MoreObjects.toStringHelper(_networkInfo)
                                .add("type", _networkInfo.getTypeName())
                                .add("subtype", _networkInfo.getSubtypeName())
                                .add("extra", _networkInfo.getExtraInfo())
                                .add("state", _networkInfo.getState())
                                .add("detailedState", _networkInfo.getDetailedState())
                                .add("isAvailable", _networkInfo.isAvailable())
                                .add("isFailover", _networkInfo.isFailover())
                                .add("isRoaming", _networkInfo.isRoaming())
                                .add("reason", _networkInfo.getReason())
                                .add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager))
                                .toString());
            } else {
                DpsLog.d(DpsLogCategory.UTILS, "Network: none");
            }

            // Subscribers receive null when there is no active network.
            _networkChangedSignal.dispatch(_networkInfo);
        }
    }

    private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on each connectivity broadcast and asks the receiving context's manager for the
            // current active network.
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = connMgr.getActiveNetworkInfo();
            updateNetworkInfo(active);
        }
    };

    /**
     * Synchronized, so reads see the values written by updateNetworkInfo.
     */
    public synchronized boolean isOnline() {
        return _isConnected;
    }

    public synchronized NetworkInfo getNetworkInfo() {
        return _networkInfo;
    }

    public Signal<NetworkInfo> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }


    /**
     * Identical references, including both null, are equal, and exactly one null is unequal.
     * Otherwise type, subtype, both states, the three flags, extra info and reason must all match.
     * isConnected is not compared directly.
     */
    boolean areNetworkInfosEqual(NetworkInfo networkInfo1, NetworkInfo networkInfo2) {
        if (networkInfo1 == networkInfo2) {
            return true;
        }
        if (networkInfo1 == null || networkInfo2 == null) {
            return false;
        }
        return Objects.equal(networkInfo1.getType(), networkInfo2.getType())
                && Objects.equal(networkInfo1.getSubtype(), networkInfo2.getSubtype())
                && Objects.equal(networkInfo1.getState(), networkInfo2.getState())
                && Objects.equal(networkInfo1.getDetailedState(), networkInfo2.getDetailedState())
                && Objects.equal(networkInfo1.isAvailable(), networkInfo2.isAvailable())
                && Objects.equal(networkInfo1.isFailover(), networkInfo2.isFailover())
                && Objects.equal(networkInfo1.isRoaming(), networkInfo2.isRoaming())
                && Objects.equal(networkInfo1.getExtraInfo(), networkInfo2.getExtraInfo())
                && Objects.equal(networkInfo1.getReason(), networkInfo2.getReason());
    }

    public boolean isNetworkMetered() {
        return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
    }

}

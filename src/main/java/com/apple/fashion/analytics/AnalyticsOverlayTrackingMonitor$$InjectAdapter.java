/*
 * Dagger binding that supplies AnalyticsOverlayTrackingMonitor by calling its no-argument
 * constructor, so no members are injected.
 */
package com.apple.fashion.analytics;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class AnalyticsOverlayTrackingMonitor$$InjectAdapter extends Binding<AnalyticsOverlayTrackingMonitor> implements Provider<AnalyticsOverlayTrackingMonitor> {

    public AnalyticsOverlayTrackingMonitor$$InjectAdapter() {
        // The true flag makes Dagger keep one shared instance, matching the @Singleton class.
        super("com.apple.fashion.analytics.AnalyticsOverlayTrackingMonitor", "members/com.apple.fashion.analytics.AnalyticsOverlayTrackingMonitor", true, AnalyticsOverlayTrackingMonitor.class);
    }

    @Override
    public AnalyticsOverlayTrackingMonitor get() {
        AnalyticsOverlayTrackingMonitor result = new AnalyticsOverlayTrackingMonitor();
        return result;
    }

}

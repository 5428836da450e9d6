/*
 * Gives callers one injectable singleton for building the two lifecycle delegate kinds, whose
 * constructors are package-private. Each method only forwards its arguments to the matching
 * constructor and returns the new delegate; no instance is cached or shared.
 */
package com.apple.fashion.content.delegates;

import com.apple.fashion.content.HtmlAssetView;
import com.apple.fashion.content.LoadPriority;
import com.apple.fashion.content.overlays.web.WebOverlayView;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates {@link WebOverlayLifecycleDelegate} and {@link HtmlAssetLifecycleDelegate} instances.
 */
@Singleton
public class ContentLifecycleDelegateFactory {

    /**
     * Empty injectable constructor; the factory keeps no fields, so one shared instance serves
     * every caller.
     */
    @Inject
    public ContentLifecycleDelegateFactory() {
    }

    /**
     * The HTML asset delegate posts loads and unloads as its view moves through window states;
     * contentType feeds its load priority.
     */
    public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView,
                                                                       LoadPriority.ContentType contentType,
                                                                       SignalFactory signalFactory) {
        return new HtmlAssetLifecycleDelegate(htmlAssetView, contentType, signalFactory);
    }

    /**
     * With shouldAutoStart true and a delay of 0, the delegate loads as soon as it is near or in
     * view; otherwise loading waits for auto-start.
     */
    public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView webOverlayView,
                                                                         boolean shouldAutoStart,
                                                                         int autoStartDelayInMs,
                                                                         Executor executor,
                                                                         ActivityLifecycleService activityLifecycleService,
                                                                         SignalFactory signalFactory) {
        return new WebOverlayLifecycleDelegate(webOverlayView, shouldAutoStart, autoStartDelayInMs, executor,
                activityLifecycleService, signalFactory);
    }
}

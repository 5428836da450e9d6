/*
 * Defines the log categories, each holding a tag of at most 23 characters and an enabled flag. The
 * one-argument constructor leaves the category enabled, and the two-argument constructor sets the
 * flag explicitly. DpsLog reads both values before it writes anything.
 */
package com.apple.fashion.debug.log;

/**
 * Enumeration types for different logging categories.
 *
 */

public enum DpsLogCategory {
    // All registered usages of log categories/tags.

    ACTIVITY("ACTIVITY"),
    ANALYTICS("ANALYTICS"),
    AUDIO("AUDIO"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH VIEW"),
    BACKGROUND_SERVICE("BACKGROUND SERVICE"),
    /**
     * Constants given an explicit boolean, such as this one, set the enabled flag themselves,
     * while all the others stay enabled.
     */
    BITMAP_POOLING("BITMAP POOLING", true),
    CONFIG("CONFIG"),
    CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
    DATABASE("DATABASE"),
    DISTRIBUTION("DISTRIBUTION"),
    DOWNLOAD("DOWNLOAD"),
    ENTITLEMENT("ENTITLEMENT"),
    EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
    FOLIO_ARCHIVE("FOLIO ARCHIVE"),
    FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
    FOLIO_CONTROLLER("FOLIO CONTROLLER"),
    FOLIO_PROCESSING("FOLIO PROCESSING"),
    FOLIO_VIEW("FOLIO VIEW"),
    FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
    GESTURE("GESTURE"),
    PURCHASING("PURCHASING"),
    HYPERLINKS("HYPERLINKS"),
    IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
    JS_BRIDGE("JS BRIDGE"),
    LIBRARY_UPDATE("LIBRARY_UPDATE"),
    LIBRARY_VIEW("LIBRARY VIEW"),
    LOG_TEST("LOG TEST"),
    MEMORY("MEMORY"),
    MODEL("MODEL"),
    MSO("MSO"),
    NETWORK("NETWORK"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PDF("PDF"),
    /**
     * False turns this category off, so DpsLog drops its messages.
     */
    PREVIEW_IMAGES("PREVIEW IMAGES", false),
    REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
    RENDERER("RENDERER", false),
    SDK("SDK"),
    SETTINGS("SETTINGS"),
    TOC("TOC"),
    TEMPORARY("TEMPORARY"),
    PERFORMANCE("PERFORMANCE", true),
    UTILS("UTILS"),
    VIDEO("VIDEO"),
    WEBVIEW("WEBVIEW"),
    LOGGING("LOGGING"),
    HTML("HTML");


    private final String _tag;

    /**
     * Categories built with the one-argument constructor keep this default of true.
     */
    private boolean _isEnabled = true;
    DpsLogCategory(String tag) {
        if(tag == null) {
            tag = "INVALIDTAG";
        }

        // NOTE: Defensive. Maximum allowed tag length for android logs is 23 chars.
        _tag = tag.length() > 23 ? tag.substring(0,23) : tag;
    }

    DpsLogCategory(String tag, boolean enabled) {
        // Chaining to the one-argument constructor applies the null check and truncation before
        // the flag is replaced.
        this(tag);

       _isEnabled = enabled;
    }

    public boolean isEnabled() {
        return _isEnabled;
    }

    public String getTag() {
        return _tag;
    }
}

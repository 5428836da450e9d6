package com.apple.fashion.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for WebViewClient instances.
 */
@Singleton
public class WebViewClientFactory
{
    /**
     * Creates a WebViewClient configured for an in-app browser.
     * @return The configured web view client.
     */
    public InAppBrowserClient createInAppBrowserClient()
    {
        // Returns a new client on each call, so no two WebViews share one.
        return new InAppBrowserClient();
    }

    @Inject public WebViewClientFactory()
    {
        // Injected.
    }
}

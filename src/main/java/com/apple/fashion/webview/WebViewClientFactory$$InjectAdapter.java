package com.apple.fashion.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dependency injection adapter for the web view client factory.
 */
public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory>
        implements Provider<WebViewClientFactory>
{
    public WebViewClientFactory$$InjectAdapter()
    {
        // true matches the class's @Singleton, so the graph keeps a single instance.
        super("com.apple.fashion.webview.WebViewClientFactory",
            "members/com.apple.fashion.webview.WebViewClientFactory", true, WebViewClientFactory.class);
    }

    /**
     * Provides a new factory instance.
     */
    @Override
    public WebViewClientFactory get()
    {
        // The factory has no members to inject, so construction alone is enough.
        WebViewClientFactory result = new WebViewClientFactory();
        return result;
    }
}

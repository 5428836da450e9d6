package com.apple.fashion.web;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Auto-generated class by dagger to handle injecting utilities required by {@link WebViewUtils}.
 */
public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {

    /**
     * Constructor to create an instance of the class to inject
     */
    public WebViewUtils$$InjectAdapter() {
        super("com.apple.fashion.web.WebViewUtils", "members/com.apple.fashion.web.WebViewUtils", true, WebViewUtils.class);
    }

    /**
     * Returns the implementation of com.apple.fashion.web.WebViewUtils with
     * dependencies handled by Dagger.
     *
     * @return dagger injected instance of the web view utils class
     */
    @Override
    public WebViewUtils get() {
        WebViewUtils result = new WebViewUtils();
        return result;
    }
}

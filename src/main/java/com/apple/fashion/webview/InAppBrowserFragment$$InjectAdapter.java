/*
 * Supplies InAppBrowserFragment instances to the Dagger graph and fills their three injected
 * fields. attach() asks the Linker for the WebViewUtils, ExternalIntentHandler and
 * WebViewClientFactory bindings, and getDependencies() reports them as members-injection
 * dependencies. get() builds a fragment and hands it to injectMembers(), which copies each
 * binding's current value into the fragment's package-visible fields. attach() has to run before
 * get() or injectMembers(), because until then the three binding fields are null.
 */
package com.apple.fashion.webview;

import com.apple.fashion.utils.ExternalIntentHandler;
import com.apple.fashion.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dependency injection adapter for the in-app browser fragment.
 */
public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment>
    implements Provider<InAppBrowserFragment>, MembersInjector<InAppBrowserFragment>
{
    public InAppBrowserFragment$$InjectAdapter()
    {
        // The first key lets the graph provide the fragment itself and the members/ key lets it
        // inject an existing one; false marks it as not a singleton, so each get() yields a new
        // fragment.
        super("com.apple.fashion.webview.InAppBrowserFragment",
            "members/com.apple.fashion.webview.InAppBrowserFragment", false,
            InAppBrowserFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // Each request is keyed by the dependency's fully qualified class name, with the fragment
        // class passed as the requester.
        _webViewUtils = (Binding<WebViewUtils>)linker.requestBinding("com.apple.fashion.web.WebViewUtils",
                InAppBrowserFragment.class);

        _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding(
                "com.apple.fashion.utils.ExternalIntentHandler",
                InAppBrowserFragment.class);

        _webViewClientFactory = (Binding<WebViewClientFactory>)linker.requestBinding(
                "com.apple.fashion.webview.WebViewClientFactory",
                InAppBrowserFragment.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All three go in the members-injection set, not the get set, because the fragment
        // receives them through fields rather than its constructor.
        injectMembersBindings.add(_webViewUtils);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_webViewClientFactory);
    }

    @Override
    public InAppBrowserFragment get()
    {
        InAppBrowserFragment result = new InAppBrowserFragment();
        injectMembers(result);
        return (result);
    }

    @Override
    public void injectMembers(InAppBrowserFragment object)
    {
        // Each value is resolved through its linked binding at the moment of injection.
        object._webViewUtils = _webViewUtils.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._webViewClientFactory = _webViewClientFactory.get();
    }

    private Binding<WebViewUtils> _webViewUtils;

    private Binding<ExternalIntentHandler> _externalIntentHandler;

    private Binding<WebViewClientFactory> _webViewClientFactory;
}

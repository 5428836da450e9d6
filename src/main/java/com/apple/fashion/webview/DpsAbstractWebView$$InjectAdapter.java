/*
 * Dagger members-injection adapter that fills the six @Inject fields of an existing
 * DpsAbstractWebView. attach asks the Linker for one binding per field type. getDependencies
 * reports those bindings so the graph can link them before use. injectMembers then copies one
 * value from each binding into the matching field. attach must run before injectMembers, because
 * the binding fields stay null until then.
 */
package com.apple.fashion.webview;

import com.apple.fashion.folioview.gesture.FolioViewGestureDetector;
import com.apple.fashion.folioview.gesture.FolioViewGestureListener;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.NetworkUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView>
        implements MembersInjector<DpsAbstractWebView>
{
    private Binding<SignalFactory> _signalFactory;

    private Binding<FolioViewGestureDetector> _centralGestureDetector;

    private Binding<FolioViewGestureListener> _centralGestureListener;

    private Binding<BackgroundExecutor> _backgroundExecutor;

    private Binding<NetworkUtils> _networkUtils;

    private Binding<WebViewUtils> _webViewUtils;

    public DpsAbstractWebView$$InjectAdapter()
    {
        // A null provide key means this binding cannot construct views; it only injects fields
        // into objects that already exist. The false argument marks it as not a singleton.
        super(null, "members/com.apple.fashion.webview.DpsAbstractWebView", false,
              DpsAbstractWebView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // Each key is the fully qualified type name. The view class is passed as the requester so
        // that an unresolved dependency can be reported against it.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.apple.fashion.signal.SignalFactory",
                                               DpsAbstractWebView.class);
        _centralGestureDetector =
                (Binding<FolioViewGestureDetector>) linker.requestBinding(
                        "com.apple.fashion.folioview.gesture.FolioViewGestureDetector",
                        DpsAbstractWebView.class);
        _centralGestureListener =
                (Binding<FolioViewGestureListener>) linker.requestBinding(
                        "com.apple.fashion.folioview.gesture.FolioViewGestureListener",
                        DpsAbstractWebView.class);
        _backgroundExecutor =
                (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor",
                                      DpsAbstractWebView.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.apple.fashion.utils.NetworkUtils",
                                              DpsAbstractWebView.class);
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.apple.fashion.web.WebViewUtils", DpsAbstractWebView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings)
    {
        // All six bindings go into the members-injection set and none into getBindings, since no
        // constructor arguments are needed.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_centralGestureDetector);
        injectMembersBindings.add(_centralGestureListener);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_webViewUtils);
    }

    @Override
    public void injectMembers(DpsAbstractWebView object)
    {
        // The adapter writes the view's fields directly, and _webViewUtils is package-private, so
        // this class must stay in the view's package.
        object._signalFactory = _signalFactory.get();
        object._centralGestureDetector = _centralGestureDetector.get();
        object._centralGestureListener = _centralGestureListener.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._networkUtils = _networkUtils.get();
        object._webViewUtils = _webViewUtils.get();
    }
}

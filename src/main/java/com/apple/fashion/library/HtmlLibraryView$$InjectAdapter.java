/*
 * Dagger binding that fills the two injected fields of HtmlLibraryView, WebViewUtils and
 * ExternalIntentHandler. It offers members injection only, with a null provider key, because the
 * view is created by layout inflation and injects itself. attach resolves both bindings through
 * the linker, getDependencies reports them for graph checks, and injectMembers assigns them.
 * attach must run before injectMembers, or the bindings are still null.
 */
package com.apple.fashion.library;

import com.apple.fashion.utils.ExternalIntentHandler;
import com.apple.fashion.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HtmlLibraryView$$InjectAdapter extends Binding<HtmlLibraryView> implements MembersInjector<HtmlLibraryView> {
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public HtmlLibraryView$$InjectAdapter() {
    super(null, "members/com.apple.fashion.library.HtmlLibraryView", NOT_SINGLETON, HtmlLibraryView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.apple.fashion.web.WebViewUtils", HtmlLibraryView.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.apple.fashion.utils.ExternalIntentHandler", HtmlLibraryView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_externalIntentHandler);
  }

  @Override
  public void injectMembers(HtmlLibraryView object) {
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}

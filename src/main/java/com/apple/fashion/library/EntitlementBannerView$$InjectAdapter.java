/*
 * Dagger binding that fills the injected WebViewUtils field of EntitlementBannerView; it offers
 * members injection only, since the view itself is built by layout inflation. The linker calls
 * attach to resolve the WebViewUtils binding, getDependencies reports it for graph checks, and
 * injectMembers then copies the resolved instance into the view.
 */
package com.apple.fashion.library;

import com.apple.fashion.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class EntitlementBannerView$$InjectAdapter extends Binding<EntitlementBannerView> implements MembersInjector<EntitlementBannerView> {
  private Binding<WebViewUtils> _webViewUtils;

  public EntitlementBannerView$$InjectAdapter() {
    super(null, "members/com.apple.fashion.library.EntitlementBannerView", NOT_SINGLETON, EntitlementBannerView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.apple.fashion.web.WebViewUtils", EntitlementBannerView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
  }

  @Override
  public void injectMembers(EntitlementBannerView object) {
    object._webViewUtils = _webViewUtils.get();
  }
}

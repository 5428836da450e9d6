/*
 * Supplies the member-injection binding for WebOverlayView. attach asks the Linker for the
 * ContentLifecycleDelegateFactory binding and for the members binding of the DpsAbstractWebView
 * superclass. getDependencies reports both as member-injection dependencies. injectMembers fills
 * the factory field and then injects the superclass members. attach has to run before
 * injectMembers, because both binding fields stay null until then.
 */
package com.apple.fashion.content.overlays.web;

import com.apple.fashion.content.delegates.ContentLifecycleDelegateFactory;
import com.apple.fashion.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/com.apple.fashion.content.overlays.web.WebOverlayView}.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView>
      implements MembersInjector<WebOverlayView> {

  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<DpsAbstractWebView> supertype;

  public WebOverlayView$$InjectAdapter() {
    // The null key means no provider is offered, only member injection, and the false flag marks
    // it as not a singleton.
    super(null, "members/com.apple.fashion.content.overlays.web.WebOverlayView", 
      false, WebOverlayView.class);
  }

  @Override public void attach(Linker linker) {
    this._contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker
            .requestBinding("com.apple.fashion.content.delegates.ContentLifecycleDelegateFactory",
            WebOverlayView.class);
    // This requests the "members/" key, so the superclass binding injects only the fields declared
    // on DpsAbstractWebView, and construction is left to WebOverlayView.
    this.supertype = (Binding<DpsAbstractWebView>) linker
            .requestBinding("members/com.apple.fashion.webview.DpsAbstractWebView",
            WebOverlayView.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
    Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(WebOverlayView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    // Subclass fields are set first, then injection is handed up the class chain.
    supertype.injectMembers(object);
  }

}

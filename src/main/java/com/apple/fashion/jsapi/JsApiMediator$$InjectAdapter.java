package com.apple.fashion.jsapi;

import com.apple.fashion.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding<com.apple.fashion.jsapi.JsApiMediator>} for creating adapters that inject the members of a {@code com.apple.fashion.jsapi.JsApiMediator}.
 */
public final class JsApiMediator$$InjectAdapter extends Binding<JsApiMediator>
  implements MembersInjector<JsApiMediator> {
  public JsApiMediator$$InjectAdapter() {
    super(null, "members/com.apple.fashion.jsapi.JsApiMediator", false, JsApiMediator.class);
  }

  // The list of delegate adapters we'll compose to inject members.
  private Binding<ThreadUtils> _threadUtils;

  @Override public void attach(Linker linker) {
    // Set up the delegate bindings.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.apple.fashion.utils.concurrent.ThreadUtils", JsApiMediator.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }


  @Override
  public void injectMembers(JsApiMediator object) {
    // Inject all transitive dependencies.
    object._threadUtils = _threadUtils.get();
  }
}

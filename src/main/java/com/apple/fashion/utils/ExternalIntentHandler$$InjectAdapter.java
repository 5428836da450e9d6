/*
 * Dagger binding that builds ExternalIntentHandler instances and fills their _trackerService
 * field. The linker first calls attach to resolve the TrackerService binding, and get then
 * constructs the handler and injects that field, so attach must run before get or injectMembers.
 */
package com.apple.fashion.utils;

import com.apple.fashion.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A java instrumented binding for field injection of ExternalIntentHandler.
 *
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler>
    implements Provider<ExternalIntentHandler>, MembersInjector<ExternalIntentHandler> {
  /**
   * Resolved in attach and null until then.
   */
  private Binding<TrackerService> _trackerService;

  public ExternalIntentHandler$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching the class's @Singleton
    // annotation.
    super("com.apple.fashion.utils.ExternalIntentHandler",
        "members/com.apple.fashion.utils.ExternalIntentHandler",
        true, ExternalIntentHandler.class);
  }

  @Override
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding(
        "com.apple.fashion.analytics.TrackerService",
        ExternalIntentHandler.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members dependency rather than a get dependency because it is set on a field,
    // not passed to the constructor.
    injectMembersBindings.add(_trackerService);
  }

  @Override
  public ExternalIntentHandler get() {
    ExternalIntentHandler objectExternalIntentHandler = new ExternalIntentHandler();
    injectMembers(objectExternalIntentHandler);
    return objectExternalIntentHandler;
  }

  @Override
  public void injectMembers(ExternalIntentHandler object) {
    object._trackerService = _trackerService.get();
  }

}

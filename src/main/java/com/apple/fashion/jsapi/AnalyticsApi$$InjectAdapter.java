/*
 * Dagger 1 binding for AnalyticsApi. attach must run first: it resolves the TrackerService
 * constructor dependency and the members binding of the JsApiService superclass. get then builds a
 * new AnalyticsApi from the resolved TrackerService and passes it through injectMembers, so the
 * superclass's injected fields are filled before the object is returned. getDependencies reports
 * both bindings so the graph can be checked.
 */
package com.apple.fashion.jsapi;

import com.apple.fashion.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<AnalyticsApi>} with Members/Supertype injection support.
 */
public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi> implements MembersInjector<AnalyticsApi>, Provider<AnalyticsApi> {
  private  Binding<TrackerService> trackerService;
  private  Binding<JsApiService> supertype;

  public AnalyticsApi$$InjectAdapter() {
    // The third argument is true, which matches the @Singleton annotation on AnalyticsApi.
    super("com.apple.fashion.jsapi.AnalyticsApi", "members/com.apple.fashion.jsapi.AnalyticsApi", true, AnalyticsApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("com.apple.fashion.analytics.TrackerService", AnalyticsApi.class);
    // This requests the "members/" key of the superclass, so that only JsApiService's injectable
    // members are filled on the object.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.apple.fashion.jsapi.JsApiService", AnalyticsApi.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AnalyticsApi get() {
    // The object must be constructed before its inherited members can be injected. Both bindings
    // are null until attach has run.
    AnalyticsApi result = new AnalyticsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsApi object) {
    supertype.injectMembers(object);
  }

}

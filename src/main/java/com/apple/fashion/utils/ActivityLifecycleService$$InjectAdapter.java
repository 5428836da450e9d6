/*
 * Builds the ActivityLifecycleService for the graph. attach() resolves bindings for the
 * application and the signal factory, and getDependencies() reports both as constructor
 * dependencies. get() then passes their values to the constructor. attach must run before get, or
 * both binding fields are still null when get() dereferences them.
 */
package com.apple.fashion.utils;

import com.apple.fashion.MainApplication;
import com.apple.fashion.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs the ActivityLifecycleService singleton.
 */
public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // The true flag keeps a single instance in the graph, which matches the class's @Singleton
    // annotation.
    super("com.apple.fashion.utils.ActivityLifecycleService", "members/com.apple.fashion.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }

  @Override
  public void attach(Linker linker) {
	    app = (Binding<MainApplication>) linker.requestBinding("com.apple.fashion.MainApplication", ActivityLifecycleService.class);
	    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.apple.fashion.signal.SignalFactory", ActivityLifecycleService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
	    getBindings.add(app);
	    getBindings.add(signalFactory);
  }

  @Override
  public ActivityLifecycleService get() {
    return new ActivityLifecycleService(app.get(), signalFactory.get());
  }
}

/*
 * Supplies NetworkUtils to the Dagger object graph. attach resolves each constructor dependency by
 * its key through the Linker, getDependencies reports those three bindings, and get builds a new
 * instance from their current values. attach must run before get, or the binding fields are still
 * null.
 */
package com.apple.fashion.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import com.apple.fashion.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of some application's dependencies.
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
  private Binding<SignalFactory> signalFactory;
  private Binding<ConnectivityManager> connectivityManager;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the class's @Singleton annotation.
    super("com.apple.fashion.utils.NetworkUtils", "members/com.apple.fashion.utils.NetworkUtils", true, NetworkUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.apple.fashion.signal.SignalFactory", NetworkUtils.class);
    connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
    app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(connectivityManager);
    getBindings.add(app);
  }

  @Override
  public NetworkUtils get() {
    // The argument order must match the NetworkUtils constructor: signal factory, connectivity
    // manager, application.
    return new NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
  }

}

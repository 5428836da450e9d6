/*
 * Dagger 1 binding for ConfigurationApi. attach resolves the DeviceUtils and ExternalIntentHandler
 * constructor dependencies and the members binding of the JsApiService superclass. get builds a
 * ConfigurationApi from both utilities and then injects the inherited members. getDependencies
 * reports the two constructor bindings apart from the members binding.
 */
package com.apple.fashion.jsapi;

import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ConfigurationApi>} with Members/Supertype injection support.
 */
public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi> implements MembersInjector<ConfigurationApi>, Provider<ConfigurationApi> {
  private  Binding<DeviceUtils> deviceUtils;
  private  Binding<ExternalIntentHandler> externalIntentHandler;
  private  Binding<JsApiService> supertype;

  public ConfigurationApi$$InjectAdapter() {
    // The third argument is false, which matches ConfigurationApi having no @Singleton annotation.
    // Each request through this binding therefore builds a fresh object.
    super("com.apple.fashion.jsapi.ConfigurationApi", "members/com.apple.fashion.jsapi.ConfigurationApi", false, ConfigurationApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.apple.fashion.utils.DeviceUtils", ConfigurationApi.class);
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.apple.fashion.utils.ExternalIntentHandler", ConfigurationApi.class);
    // This requests the "members/" key of the superclass, so only JsApiService's injectable
    // members are filled on the object.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.apple.fashion.jsapi.JsApiService", ConfigurationApi.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(externalIntentHandler);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigurationApi get() {
    // The constructor arguments are passed in the constructor's order: device utilities, then the
    // intent handler. The inherited members are injected only after construction.
    ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationApi object) {
    supertype.injectMembers(object);
  }

}

/*
 * Dagger 1 binding for DeviceApi. attach resolves the DeviceUtils, NetworkUtils and
 * PurchasingServiceFactory constructor dependencies, plus the members binding of the JsApiService
 * superclass. get builds a new DeviceApi from the three resolved values and then injects the
 * inherited members. getDependencies lists the three constructor bindings as get dependencies and
 * the superclass binding as a members dependency.
 */
package com.apple.fashion.jsapi;

import com.apple.fashion.purchasing.PurchasingServiceFactory;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DeviceApi>} with Members/Supertype injection support.
 */
public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi> implements MembersInjector<DeviceApi>, Provider<DeviceApi> {
  private  Binding<DeviceUtils> deviceUtils;
  private  Binding<NetworkUtils> networkUtils;
  private  Binding<PurchasingServiceFactory> purchasingServiceFactory;
  private  Binding<JsApiService> supertype;

  public DeviceApi$$InjectAdapter() {
    // The third argument is true, which matches the @Singleton annotation on DeviceApi.
    super("com.apple.fashion.jsapi.DeviceApi", "members/com.apple.fashion.jsapi.DeviceApi", true, DeviceApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.apple.fashion.utils.DeviceUtils", DeviceApi.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.apple.fashion.utils.NetworkUtils", DeviceApi.class);
    purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.apple.fashion.purchasing.PurchasingServiceFactory", DeviceApi.class);
    // This requests the "members/" key of the superclass, so only JsApiService's injectable
    // members are filled on the object.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.apple.fashion.jsapi.JsApiService", DeviceApi.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(networkUtils);
    getBindings.add(purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DeviceApi get() {
    // The argument order must match the DeviceApi constructor: device utilities, network
    // utilities, then the purchasing factory. The bindings are null until attach has run.
    DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceApi object) {
    supertype.injectMembers(object);
  }

}

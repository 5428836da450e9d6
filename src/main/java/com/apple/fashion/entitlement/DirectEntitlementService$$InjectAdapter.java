/*
 * Dagger binding that builds the service as a singleton through constructor injection. attach
 * looks up one binding per constructor argument, getDependencies reports all five as construction
 * dependencies, and get asks each one for its instance in argument order. attach must run before
 * get, because the fields stay null until then.
 */
package com.apple.fashion.entitlement;

import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements Provider<DirectEntitlementService> {
  private Binding<SignalFactory> signalFactory;
  private Binding<HttpUtils> httpUtils;
  private Binding<SettingsService> settingsService;
  private Binding<DeviceUtils> deviceUtils;
  private Binding<DirectEntitlementParser> xmlParser;

  public DirectEntitlementService$$InjectAdapter() {
    super("com.apple.fashion.entitlement.DirectEntitlementService", "members/com.apple.fashion.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
  }

  @Override
  public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.apple.fashion.signal.SignalFactory", DirectEntitlementService.class);
    httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.apple.fashion.utils.HttpUtils", DirectEntitlementService.class);
    settingsService = (Binding<SettingsService>)linker.requestBinding("com.apple.fashion.configuration.SettingsService", DirectEntitlementService.class);
    deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.apple.fashion.utils.DeviceUtils", DirectEntitlementService.class);
    xmlParser = (Binding<DirectEntitlementParser>)linker.requestBinding("com.apple.fashion.entitlement.DirectEntitlementParser", DirectEntitlementService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set1) {
    set.add(signalFactory);
    set.add(httpUtils);
    set.add(settingsService);
    set.add(deviceUtils);
    set.add(xmlParser);
  }

  @Override
  public DirectEntitlementService get() {
    // The argument order must match the constructor's parameter order: signal factory, HTTP
    // helper, settings, device helper, parser.
    return new DirectEntitlementService(signalFactory.get(), httpUtils.get(), settingsService.get(), deviceUtils.get(), xmlParser.get());
  }

}

/*
 * Supplies fully built EntitlementService instances to the dependency graph. attach must run
 * first: it looks up nine bindings by fully qualified type name, and every other method reads
 * them. getDependencies reports the three constructor bindings and the six field bindings in
 * separate sets. get builds the object from the constructor bindings and then hands it to
 * injectMembers, which assigns the six package-private fields. A caller may also use injectMembers
 * alone on an instance it built itself.
 */
package com.apple.fashion.entitlement;

import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.logging.LoggingService;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.HttpUtils;
import com.apple.fashion.utils.SharedPreferencesFactory;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for implementation classes marked with {@code @Inject}.
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService> implements MembersInjector<EntitlementService>, Provider<EntitlementService> {
  /**
   * Bindings for the three constructor arguments; they stay null until attach runs.
   */
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<BackgroundExecutor> parameter_backgroundExecutor;
  private Binding<SharedPreferencesFactory> parameter_sharedPrefsFactory;
  private Binding<HttpUtils> field__httpUtils;
  private Binding<SettingsService> field__settingsService;
  private Binding<EntitlementXmlParser> field__xmlParser;
  private Binding<DeviceUtils> field__deviceUtils;
  private Binding<DirectEntitlementService> field__directEntitlementService;
  private Binding<LoggingService> field__loggingService;

  public EntitlementService$$InjectAdapter() {
    // The first key provides whole instances and the "members/" key covers field injection only;
    // true marks the binding as a singleton, matching @Singleton on the class.
    super("com.apple.fashion.entitlement.EntitlementService", "members/com.apple.fashion.entitlement.EntitlementService", true, EntitlementService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each lookup uses the type's fully qualified name as the key and names
    // EntitlementService.class as the requesting class; the unchecked cast relies on that key
    // resolving to the matching type.
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.apple.fashion.signal.SignalFactory", EntitlementService.class);
    parameter_backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor", EntitlementService.class);
    parameter_sharedPrefsFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.apple.fashion.utils.SharedPreferencesFactory", EntitlementService.class);
    field__httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.apple.fashion.utils.HttpUtils", EntitlementService.class);
    field__settingsService = (Binding<SettingsService>) linker.requestBinding("com.apple.fashion.configuration.SettingsService", EntitlementService.class);
    field__xmlParser = (Binding<EntitlementXmlParser>) linker.requestBinding("com.apple.fashion.entitlement.EntitlementXmlParser", EntitlementService.class);
    field__deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.apple.fashion.utils.DeviceUtils", EntitlementService.class);
    field__directEntitlementService = (Binding<DirectEntitlementService>) linker.requestBinding("com.apple.fashion.entitlement.DirectEntitlementService", EntitlementService.class);
    field__loggingService = (Binding<LoggingService>) linker.requestBinding("com.apple.fashion.logging.LoggingService", EntitlementService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor dependencies go into getBindings and field dependencies into
    // injectMembersBindings, which mirrors how get and injectMembers consume them.
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_backgroundExecutor);
    getBindings.add(parameter_sharedPrefsFactory);
    injectMembersBindings.add(field__httpUtils);
    injectMembersBindings.add(field__settingsService);
    injectMembersBindings.add(field__xmlParser);
    injectMembersBindings.add(field__deviceUtils);
    injectMembersBindings.add(field__directEntitlementService);
    injectMembersBindings.add(field__loggingService);
  }

  @Override
  public EntitlementService get() {
    // The constructor arguments are resolved before the object exists, but its fields stay null
    // until injectMembers returns, so the constructor and anything it starts may use only its
    // three arguments.
    EntitlementService result = new EntitlementService(parameter_signalFactory.get(), parameter_backgroundExecutor.get(), parameter_sharedPrefsFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementService object) {
    // Direct assignment works because these fields are package-private and this adapter is in the
    // same package.
    object._httpUtils = field__httpUtils.get();
    object._settingsService = field__settingsService.get();
    object._xmlParser = field__xmlParser.get();
    object._deviceUtils = field__deviceUtils.get();
    object._directEntitlementService = field__directEntitlementService.get();
    object._loggingService = field__loggingService.get();
  }
}

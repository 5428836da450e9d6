package com.apple.fashion.logging;

import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.HttpUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A JIT Binding Adapter for {@link com.apple.fashion.logging.LoggingService}.
 *
 * Injects its parent and gets Provider bindings for its dependencies.
 */
public final class LoggingService$$InjectAdapter extends Binding<LoggingService> implements MembersInjector<LoggingService>, Provider<LoggingService> {
  /**
   * LoggingService's injected fields are package-private, which lets this adapter in the same
   * package assign them.
   */
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public LoggingService$$InjectAdapter() {
    // true marks the binding as a singleton, matching @Singleton, so the graph hands out one
    // shared LoggingService.
    super("com.apple.fashion.logging.LoggingService", "members/com.apple.fashion.logging.LoggingService", true, LoggingService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // Keys are fully qualified class names and must match the keys under which the graph provides
    // these types.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.apple.fashion.configuration.SettingsService", LoggingService.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.apple.fashion.utils.DeviceUtils", LoggingService.class);
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.apple.fashion.utils.HttpUtils", LoggingService.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor", LoggingService.class);
  }

  /**
   * Used internally to collect dependencies. Returned set contain the
   * dependencies this adapter needs, for either creating new instances
   * or injecting the fields/methods of existing instances.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four dependencies are field injections. getBindings stays empty because the @Inject
    // constructor takes no arguments.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override public LoggingService get() {
    // The constructor is empty, so the fields are null until injectMembers has run.
    LoggingService result = new LoggingService();
    injectMembers(result);
    return result;
  }

  /**
   * Uses the bindings created from attach/getDependencies to set the
   * fields and methods of an existing or new instance of the class this
   * is an adapter for.
   */
  @Override public void injectMembers(LoggingService object) {
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._httpUtils = _httpUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}

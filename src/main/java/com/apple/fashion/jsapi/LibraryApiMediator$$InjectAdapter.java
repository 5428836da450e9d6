/*
 * Dagger binding that fills LibraryApiMediator's eight service fields and then runs
 * JsApiMediator's members injection, which sets _threadUtils. It offers only members injection,
 * because instances are built through the constructor that takes a WebView. attach requests one
 * binding per field, keyed by class name; getDependencies reports them all; injectMembers reads
 * each one into the matching field.
 */
package com.apple.fashion.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding<com.apple.fashion.jsapi.LibraryApiMediator>} for creating adapters that inject the members of a {@code com.apple.fashion.jsapi.LibraryApiMediator}.
 */
public final class LibraryApiMediator$$InjectAdapter extends Binding<LibraryApiMediator> implements MembersInjector<LibraryApiMediator> {
  public LibraryApiMediator$$InjectAdapter() {
    // The provide key is null and the singleton flag is false; the members key and the class
    // identify what this binding injects.
    super(null, "members/com.apple.fashion.jsapi.LibraryApiMediator", false, LibraryApiMediator.class);
  }

  // The list of delegate adapters we'll compose to inject members.
  private Binding<AuthenticationApi> _authenticationApi;
  private Binding<LibraryApi> _libraryApi;
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<SettingsApi> _settingsApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  /**
   * Refers to the parent's members binding rather than to a provider.
   */
  private Binding<JsApiMediator> supertype;

  @Override public void attach(Linker linker) {
    // Set up the delegate bindings.
    _authenticationApi = (Binding<AuthenticationApi>) linker.requestBinding("com.apple.fashion.jsapi.AuthenticationApi", LibraryApiMediator.class);
    _libraryApi = (Binding<LibraryApi>) linker.requestBinding("com.apple.fashion.jsapi.LibraryApi", LibraryApiMediator.class);
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("com.apple.fashion.jsapi.TransactionApi", LibraryApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("com.apple.fashion.jsapi.DialogApi", LibraryApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("com.apple.fashion.jsapi.DeviceApi", LibraryApiMediator.class);
    _settingsApi = (Binding<SettingsApi>) linker.requestBinding("com.apple.fashion.jsapi.SettingsApi", LibraryApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("com.apple.fashion.jsapi.ConfigurationApi", LibraryApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("com.apple.fashion.jsapi.AnalyticsApi", LibraryApiMediator.class);
    // The "members/" key requests the parent's field injector, so the fields declared in
    // JsApiMediator are filled too.
    supertype = (Binding<JsApiMediator>) linker.requestBinding("members/com.apple.fashion.jsapi.JsApiMediator", LibraryApiMediator.class, false, true);
  }

  /**
   * getBindings stays empty because no constructor arguments are injected.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationApi);
    injectMembersBindings.add(_libraryApi);
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_settingsApi);
    injectMembersBindings.add(_configurationApi);
    injectMembersBindings.add(_analyticsApi);
    injectMembersBindings.add(supertype);
  }


  @Override
  public void injectMembers(LibraryApiMediator object) {
    // Inject all transitive dependencies.
    object._authenticationApi = _authenticationApi.get();
    // LibraryApi is @Singleton, so every mediator gets the same instance; this is why JsApiService
    // keeps a set of mediators.
    object._libraryApi = _libraryApi.get();
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._settingsApi = _settingsApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    // Runs after the subclass fields, filling _threadUtils.
    supertype.injectMembers(object);
  }
}

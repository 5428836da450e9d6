/*
 * Dagger binding that builds SignOut objects and fills their injected fields. attach must run
 * first, because get and injectMembers read the bindings it stores. get creates the object with
 * the no-argument constructor and passes it to injectMembers. injectMembers copies one instance
 * from each of the six bindings into SignOut's fields and then hands the same object to
 * Operation's members binding.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.auth.AuthenticationProvider;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.entitlement.EntitlementService;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SignOut$$InjectAdapter extends Binding<SignOut> implements MembersInjector<SignOut>, Provider<SignOut> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<EntitlementService> _entitlementService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SettingsService> _settingsService;
  /**
   * Members binding for the Operation superclass, so fields declared there get injected as well.
   */
  private Binding<Operation> supertype;

  public SignOut$$InjectAdapter() {
    // Arguments are the provide key, the members key, false for not singleton, and SignOut.class
    // as the type that requires these bindings.
    super("com.apple.fashion.library.operation.SignOut", "members/com.apple.fashion.library.operation.SignOut", false, SignOut.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.apple.fashion.auth.AuthenticationProvider", SignOut.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.apple.fashion.entitlement.EntitlementService", SignOut.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.apple.fashion.library.model.LibraryModel", SignOut.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.apple.fashion.utils.NetworkUtils", SignOut.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.apple.fashion.persistence.PersistenceManager", SignOut.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.apple.fashion.configuration.SettingsService", SignOut.class);
    // Uses the "members/" key so that only Operation's fields are injected, without constructing
    // an Operation.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.apple.fashion.library.operation.Operation", SignOut.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SignOut get() {
    SignOut result = new SignOut();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SignOut object) {
    object._authenticationProvider = _authenticationProvider.get();
    object._entitlementService = _entitlementService.get();
    object._libraryModel = _libraryModel.get();
    object._networkUtils = _networkUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._settingsService = _settingsService.get();
    // Runs after SignOut's own fields are set, so Operation's injected fields are filled last on
    // the same object.
    supertype.injectMembers(object);
  }

}

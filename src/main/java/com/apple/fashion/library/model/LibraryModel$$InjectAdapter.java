/*
 * Builds and wires LibraryModel instances for the Dagger object graph. The linker first calls
 * attach to resolve one binding per dependency, and getDependencies then reports which bindings
 * feed the constructor and which feed fields. get constructs the model from the two constructor
 * bindings and then runs injectMembers, which fills the seven package-private fields. The signal
 * factory is requested twice, once for the constructor argument and once for the field, so both
 * places receive whatever that binding yields.
 */
package com.apple.fashion.library.model;

import com.apple.fashion.auth.AuthenticationProvider;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.library.operation.OperationFactory;
import com.apple.fashion.model.FolioFactory;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.AssetUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<LibraryModel>} implementation which constructs {@code LibraryModel}
 * and injects its members.
 */
public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel> implements MembersInjector<LibraryModel>, Provider<LibraryModel> {
  public LibraryModel$$InjectAdapter() {
    // The first key is used when the model is requested as a value, the second when only its
    // fields are injected; true marks the binding as a singleton, and LibraryModel.class is named
    // as the requiring type.
    super("com.apple.fashion.library.model.LibraryModel", "members/com.apple.fashion.library.model.LibraryModel", true, LibraryModel.class);
  }
  
  private Binding<AssetUtils> assetUtilsBinding;

  private Binding<BackgroundExecutor> executorBinding;

  private Binding<FolioFactory> folioFactoryBinding;

  private Binding<AuthenticationProvider> authenticationProviderBinding;

  private Binding<OperationFactory> operationFactoryBinding;

  private Binding<PersistenceManager> persistenceManagerBinding;

  private Binding<SettingsService> settingsServiceBinding;

  /**
   * Feeds the constructor argument, while signalFactoryBinding below feeds the _signalFactory
   * field; both resolve the same key.
   */
  private Binding<SignalFactory> signalFactoryParamBinding;

  private Binding<SignalFactory> signalFactoryBinding;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    signalFactoryParamBinding = (Binding<SignalFactory>) linker.requestBinding("com.apple.fashion.signal.SignalFactory", LibraryModel.class);
    authenticationProviderBinding = (Binding<AuthenticationProvider>) linker.requestBinding("com.apple.fashion.auth.AuthenticationProvider", LibraryModel.class);
    persistenceManagerBinding = (Binding<PersistenceManager>) linker.requestBinding("com.apple.fashion.persistence.PersistenceManager", LibraryModel.class);
    operationFactoryBinding = (Binding<OperationFactory>) linker.requestBinding("com.apple.fashion.library.operation.OperationFactory", LibraryModel.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor", LibraryModel.class);
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.apple.fashion.signal.SignalFactory", LibraryModel.class);
    folioFactoryBinding = (Binding<FolioFactory>) linker.requestBinding("com.apple.fashion.model.FolioFactory", LibraryModel.class);
    assetUtilsBinding = (Binding<AssetUtils>) linker.requestBinding("com.apple.fashion.utils.AssetUtils", LibraryModel.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.apple.fashion.configuration.SettingsService", LibraryModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactoryParamBinding);
    getBindings.add(authenticationProviderBinding);
    injectMembersBindings.add(persistenceManagerBinding);
    injectMembersBindings.add(operationFactoryBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(signalFactoryBinding);
    injectMembersBindings.add(folioFactoryBinding);
    injectMembersBindings.add(assetUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
  }

  @Override
  public LibraryModel get() {
    // The constructor needs only the two parameter bindings, and field injection runs on the new
    // instance afterwards, so the injected fields are still null while the constructor runs.
    LibraryModel result = new LibraryModel(signalFactoryParamBinding.get(), authenticationProviderBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryModel object) {
    // Assigns the fields directly, which works only because they are package-private and this
    // adapter shares the model's package.
    object._persistenceManager = persistenceManagerBinding.get();
    object._operationFactory = operationFactoryBinding.get();
    object._executor = executorBinding.get();
    object._signalFactory = signalFactoryBinding.get();
    object._folioFactory = folioFactoryBinding.get();
    object._assetUtils = assetUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
  }
}

/*
 * Wires LibraryViewModel into the dependency graph. attach looks up one binding per dependency,
 * getDependencies reports them, and get builds an instance by passing two bindings' values to the
 * constructor and then filling five fields through injectMembers. attach has to run before get,
 * injectMembers or getDependencies, since each of them reads the binding fields that attach fills,
 * and those fields stay null until then.
 */
package com.apple.fashion.library.model;

import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.library.operation.OperationManager;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.RenditionUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@link LibraryViewModel}.
 */
public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel>
    implements MembersInjector<LibraryViewModel>, Provider<LibraryViewModel> {
  /**
   * The first two bindings feed constructor arguments, and the remaining five feed the injected
   * fields of the same names.
   */
  private Binding<SignalFactory> signalFactoryParameterBinding;
  private Binding<LibraryModel> libraryModelParameterBinding;
  private Binding<LibraryModel> libraryModelBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<RenditionUtils> renditionUtilsBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<OperationManager> operationManagerBinding;

  public LibraryViewModel$$InjectAdapter() {
    // Registers the class name as the key for providing instances and the members key for field
    // injection; the true flag makes this binding a singleton, matching the @Singleton on
    // LibraryViewModel.
    super("com.apple.fashion.library.model.LibraryViewModel", "members/com.apple.fashion.library.model.LibraryViewModel", true, LibraryViewModel.class);
  }

  /**
   * Used internally by dagger to resolve references between injector bindings.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    signalFactoryParameterBinding = (Binding<SignalFactory>) linker.requestBinding("com.apple.fashion.signal.SignalFactory", LibraryViewModel.class);
    libraryModelParameterBinding = (Binding<LibraryModel>) linker.requestBinding("com.apple.fashion.library.model.LibraryModel", LibraryViewModel.class);
    libraryModelBinding = (Binding<LibraryModel>) linker.requestBinding("com.apple.fashion.library.model.LibraryModel", LibraryViewModel.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
    renditionUtilsBinding = (Binding<RenditionUtils>) linker.requestBinding("com.apple.fashion.utils.RenditionUtils", LibraryViewModel.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.apple.fashion.configuration.SettingsService", LibraryViewModel.class);
    operationManagerBinding = (Binding<OperationManager>) linker.requestBinding("com.apple.fashion.library.operation.OperationManager", LibraryViewModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments are reported as get dependencies and field values as members-injection
    // dependencies, which keeps the two roles apart for the linker.
    getBindings.add(signalFactoryParameterBinding);
    getBindings.add(libraryModelParameterBinding);
    injectMembersBindings.add(libraryModelBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(renditionUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
    injectMembersBindings.add(operationManagerBinding);
  }

  @Override
  public LibraryViewModel get() {
    // The fields are assigned only after the constructor returns, so the constructor cannot rely
    // on this adapter for them.
    LibraryViewModel result = new LibraryViewModel(signalFactoryParameterBinding.get(), libraryModelParameterBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryViewModel object) {
    object._libraryModel = libraryModelBinding.get();
    object._executor = executorBinding.get();
    object._renditionUtils = renditionUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
    object._operationManager = operationManagerBinding.get();
  }
}

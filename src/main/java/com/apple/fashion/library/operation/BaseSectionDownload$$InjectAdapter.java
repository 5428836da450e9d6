/*
 * Injects the dependencies of a BaseSectionDownload through Dagger's members injection. attach
 * asks the Linker for one binding per injected field, each keyed by its fully qualified type name,
 * plus a members binding for the Operation superclass. getDependencies reports all six bindings as
 * members-injection dependencies, so the graph can link them before use. injectMembers copies each
 * binding's current value into the object's package-private fields, then lets the superclass
 * binding fill the fields Operation declares. attach must run before getDependencies or
 * injectMembers, because every binding field is null until then.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class BaseSectionDownload$$InjectAdapter extends Binding<BaseSectionDownload> implements MembersInjector<BaseSectionDownload> {
  private Binding<PersistenceUtils> _persistenceUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<Operation> supertype;

  public BaseSectionDownload$$InjectAdapter() {
    // The null provide key and the "members/" key make this a binding that can only inject into an
    // existing object, never create one; false marks it as not a singleton.
    super(null, "members/com.apple.fashion.library.operation.BaseSectionDownload", false, BaseSectionDownload.class);
  }

  @Override public void attach(Linker linker) {
    _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("com.apple.fashion.library.operation.PersistenceUtils", BaseSectionDownload.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.apple.fashion.library.operation.OperationFactory", BaseSectionDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor", BaseSectionDownload.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.apple.fashion.signal.SignalFactory", BaseSectionDownload.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.apple.fashion.folioview.model.FolioViewModel", BaseSectionDownload.class);
    // The superclass binding uses the "members/" key so it injects into the same object rather
    // than supplying a new Operation.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.apple.fashion.library.operation.Operation", BaseSectionDownload.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_persistenceUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(BaseSectionDownload object) {
    object._persistenceUtils = _persistenceUtils.get();
    object._operationFactory = _operationFactory.get();
    object._executor = _executor.get();
    object._signalFactory = _signalFactory.get();
    object._folioViewModel = _folioViewModel.get();
    // The superclass is injected after this class's own fields.
    supertype.injectMembers(object);
  }

}

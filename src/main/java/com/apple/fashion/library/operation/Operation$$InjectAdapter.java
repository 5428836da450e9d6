/*
 * Dagger binding that both creates and injects Operation instances. get builds one with the
 * no-argument constructor and fills its three injected fields. Subclass bindings, such as the
 * LoadPreview one, can call injectMembers through the Operation members key to fill these
 * inherited fields. Neither path calls postConstruct, which needs the factory and manager set
 * here.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} for {@code Operation} instances.
 */
public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation>, Provider<Operation> {
  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public Operation$$InjectAdapter() {
    // Operation is bound both as a provided type and under its members key; NOT_SINGLETON makes
    // each get return a new instance.
    super("com.apple.fashion.library.operation.Operation<T>", "members/com.apple.fashion.library.operation.Operation", NOT_SINGLETON, Operation.class);
  }

  @Override public void attach(Linker linker) {
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.apple.fashion.library.operation.OperationManager", Operation.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.apple.fashion.signal.SignalFactory", Operation.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor", Operation.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  @Override public Operation get() {
    Operation result = new Operation();
    // Fields are filled right after construction so the instance is ready for postConstruct.
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(Operation object) {
    object._operationManager = _operationManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }

}

package com.apple.fashion.library.operation;

import com.apple.fashion.entitlement.EntitlementService;
import com.apple.fashion.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members-injection binding for {@link Subscribe}.
 */
public final class Subscribe$$InjectAdapter extends Binding<Subscribe> implements MembersInjector<Subscribe> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<Operation> supertype;

  public Subscribe$$InjectAdapter() {
    // There is no provide key, so this binding only fills the members of an existing Subscribe.
    // False marks it as not a singleton.
    super(null, "members/com.apple.fashion.library.operation.Subscribe", false, Subscribe.class);
  }

  /** Requests the bindings for the injected fields and for the supertype's members. */
  @SuppressWarnings("unchecked") // Casts java.lang.Object to the Binding's parameter type.
  @Override public void attach(Linker linker) {
    this._entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.apple.fashion.entitlement.EntitlementService", Subscribe.class);
    this._folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.apple.fashion.model.FolioFactory", Subscribe.class);
    // Operation's members binding is requested too, so the fields declared there are injected as
    // well.
    this.supertype = (Binding<Operation>) linker.requestBinding("members/com.apple.fashion.library.operation.Operation", Subscribe.class, false, true);
  }

  /** Append the dependencies of the injected fields. */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_folioFactory);
    // All three are listed as members-injection dependencies, so the linker resolves them before
    // injectMembers runs.
    injectMembersBindings.add(supertype);
  }

  /** Injects the fields and then the supertype's members. */
  @Override public void injectMembers(Subscribe subscribe) {
    subscribe._entitlementService = this._entitlementService.get();
    subscribe._folioFactory = this._folioFactory.get();
    // Subscribe's own fields are set first, then Operation's.
    supertype.injectMembers(subscribe);
  }
}

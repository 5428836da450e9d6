package com.apple.fashion.library.operation;

import com.apple.fashion.library.FolioOpenController;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members-injection binding for {@link ViewFolio}.
 */
public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio> implements MembersInjector<ViewFolio> {
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<Operation> supertype;

  public ViewFolio$$InjectAdapter() {
    // There is no provide key, so this binding only injects members of an existing ViewFolio.
    // False marks it as not a singleton.
    super(null, "members/com.apple.fashion.library.operation.ViewFolio", false, ViewFolio.class);
  }

  /** Requests the bindings for the injected fields and for the supertype's members. */
  @SuppressWarnings("unchecked") // Casts java.lang.Object to the Binding's parameter type.
  @Override public void attach(Linker linker) {
    this._folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.apple.fashion.library.FolioOpenController", ViewFolio.class);
    // Operation's members binding is requested so fields declared in the supertype are injected
    // too.
    this.supertype = (Binding<Operation>) linker.requestBinding("members/com.apple.fashion.library.operation.Operation", ViewFolio.class, false, true);
  }

  /** Append the dependencies of the injected fields. */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  /** Injects the fields and then the supertype's members. */
  @Override public void injectMembers(ViewFolio viewFolio) {
    viewFolio._folioOpenController = this._folioOpenController.get();
    // ViewFolio's field is set first, then Operation's members.
    supertype.injectMembers(viewFolio);
  }
}

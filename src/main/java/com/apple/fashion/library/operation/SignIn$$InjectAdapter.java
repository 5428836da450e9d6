package com.apple.fashion.library.operation;

import com.apple.fashion.auth.AuthenticationProvider;
import com.apple.fashion.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@link com.apple.fashion.library.operation.SignIn}.
 */
public final class SignIn$$InjectAdapter extends Binding<SignIn> implements MembersInjector<SignIn> {
  /**
   * Members-only binding that fills SignIn's injected fields.
   */
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<Operation> supertype;

  public SignIn$$InjectAdapter() {
    // The null provider key means Dagger never constructs SignIn. Instances are created elsewhere
    // and only have their members injected.
    super(null, "members/com.apple.fashion.library.operation.SignIn", false, SignIn.class);
  }

  /**
   * Used internally to link bindings/providers together at run time according to their
   * dependencies.
   *
   * @param linker the linker that knows which {@link Binding} instance represents a dependency
   */
  @SuppressWarnings("unchecked") @Override public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.apple.fashion.auth.AuthenticationProvider", SignIn.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.apple.fashion.library.model.LibraryModel", SignIn.class);
    // Operation is requested as a members binding so fields injected in the superclass are filled
    // as well.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.apple.fashion.library.operation.Operation", SignIn.class, false, true);
  }

  /**
   * Used internally to collect the transitive dependencies that were not previously attached.
   *
   * @param getBindings a collection of dependencies required to invoke the bindings linked in
   * {@link #attach}
   * @param injectMembersBindings a collection of dependencies required to invoke {@link
   * #injectMembers} of the bindings linked in {@link #attach}
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   *
   * @param object the instance to inject fields in.
   */
  @Override public void injectMembers(SignIn object) {
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    // Fields declared in SignIn are set first, then Operation's fields.
    supertype.injectMembers(object);
  }
}

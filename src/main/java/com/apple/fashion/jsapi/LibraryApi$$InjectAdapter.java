package com.apple.fashion.jsapi;

import com.apple.fashion.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<com.apple.fashion.jsapi.LibraryApi>} for creating adapters that inject the members of a {@code com.apple.fashion.jsapi.LibraryApi}.
 */
public final class LibraryApi$$InjectAdapter extends Binding<LibraryApi> implements Provider<LibraryApi>, MembersInjector<LibraryApi> {
  public LibraryApi$$InjectAdapter() {
    super("com.apple.fashion.jsapi.LibraryApi", "members/com.apple.fashion.jsapi.LibraryApi", true, LibraryApi.class);
  }

  // The list of delegate adapters we'll compose to inject members.
  private Binding<LibraryModel> libraryModel;
  private Binding<FolioApiService> supertype;

  @Override public void attach(Linker linker) {
    // Set up the delegate bindings.
    libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.apple.fashion.library.model.LibraryModel", LibraryApi.class);
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/com.apple.fashion.jsapi.FolioApiService", LibraryApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(libraryModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public LibraryApi get() {
    LibraryApi result = new LibraryApi(libraryModel.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryApi object) {
    // Inject all transitive dependencies.
    supertype.injectMembers(object);
  }
}

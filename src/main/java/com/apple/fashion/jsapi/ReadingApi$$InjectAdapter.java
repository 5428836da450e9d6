package com.apple.fashion.jsapi;

import com.apple.fashion.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<com.apple.fashion.jsapi.ReadingApi>} for creating adapters that inject the members of a {@code com.apple.fashion.jsapi.ReadingApi}.
 */
public final class ReadingApi$$InjectAdapter extends Binding<ReadingApi> implements Provider<ReadingApi>, MembersInjector<ReadingApi> {
  public ReadingApi$$InjectAdapter() {
    super("com.apple.fashion.jsapi.ReadingApi", "members/com.apple.fashion.jsapi.ReadingApi", true, ReadingApi.class);
  }

  // The list of delegate adapters we'll compose to inject members.
  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioApiService> supertype;

  @Override public void attach(Linker linker) {
    // Set up the delegate bindings.
    folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.apple.fashion.folioview.model.FolioViewModel", ReadingApi.class);
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/com.apple.fashion.jsapi.FolioApiService", ReadingApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(folioViewModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ReadingApi get() {
    ReadingApi result = new ReadingApi(folioViewModel.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ReadingApi object) {
    // Inject all transitive dependencies.
    supertype.injectMembers(object);
  }
}

/*
 * Dagger binding that creates and injects the singleton PreviewCachingStrategyFactory. attach
 * resolves the FolioPreviewProvider binding through the linker, and getDependencies reports it as
 * a members-injection dependency. get builds the factory with its no-argument constructor and then
 * calls injectMembers, which copies the resolved provider into _folioPreviewProvider. The
 * IS_SINGLETON flag in the super constructor means the graph keeps one instance.
 */
package com.apple.fashion.library;

import com.apple.fashion.library.preview.FolioPreviewProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreviewCachingStrategyFactory$$InjectAdapter extends Binding<PreviewCachingStrategyFactory> implements MembersInjector<PreviewCachingStrategyFactory>, Provider<PreviewCachingStrategyFactory> {
  private Binding<FolioPreviewProvider> _folioPreviewProvider;

  public PreviewCachingStrategyFactory$$InjectAdapter() {
    super("com.apple.fashion.library.PreviewCachingStrategyFactory", "members/com.apple.fashion.library.PreviewCachingStrategyFactory", IS_SINGLETON, PreviewCachingStrategyFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.apple.fashion.library.preview.FolioPreviewProvider", PreviewCachingStrategyFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioPreviewProvider);
  }

  @Override
  public PreviewCachingStrategyFactory get() {
    // Construction and injection are separate steps, so a factory used before injectMembers would
    // hand a null provider to every strategy.
    PreviewCachingStrategyFactory result = new PreviewCachingStrategyFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreviewCachingStrategyFactory object) {
    object._folioPreviewProvider = _folioPreviewProvider.get();
  }
}

package com.apple.fashion.content;

import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.utils.BitmapUtils;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that injects the members of AssetView.
 */
public final class AssetView$$InjectAdapter extends Binding<AssetView> implements MembersInjector<AssetView> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<FolioViewModel> _folioViewModel;

  /** Used internally to link bindings/providers together at run time. */
  public AssetView$$InjectAdapter() {
    // A null provide key means this binding only injects members. The false flag means it is not a
    // singleton.
    super(null, "members/com.apple.fashion.content.AssetView", false, AssetView.class);
  }

  /** Used internally to link bindings/providers together at run time. */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Bindings are looked up by fully qualified class name. Each key must match a provider in the
    // object graph.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.apple.fashion.utils.concurrent.ThreadUtils", AssetView.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.apple.fashion.content.MemoryManager", AssetView.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.apple.fashion.utils.BitmapUtils", AssetView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.apple.fashion.folioview.model.FolioViewModel", AssetView.class);
  }

  /** Used internally obtain list of dependencies */
  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    // All four are members-injection dependencies. None is passed to a constructor.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_folioViewModel);
  }

  /** Used internally to inject field on member of AssetView. */
  @Override
  public void injectMembers(AssetView object) {
    // This runs only after attach has linked the bindings. It writes AssetView's package-private
    // fields directly, so those fields must keep their names and stay non-private.
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._folioViewModel = _folioViewModel.get();
  }
}

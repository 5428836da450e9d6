/*
 * Fills a TocListItemView's BitmapFactory field through Dagger's binding protocol. attach resolves
 * the BitmapFactory binding from the linker, getDependencies reports it for linking, and
 * injectMembers assigns the resolved instance; the item view's constructor starts this through the
 * application graph.
 */
package com.apple.fashion.folioview.toc;

import com.apple.fashion.image.BitmapFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of {@link TocListItemView}.
 */
public final class TocListItemView$$InjectAdapter
    extends Binding<TocListItemView>
        implements MembersInjector<TocListItemView> {
  private Binding<BitmapFactory> _bitmapFactory;

  public TocListItemView$$InjectAdapter() {
    super(null, "members/com.apple.fashion.folioview.toc.TocListItemView",
        false, TocListItemView.class);
  }

  @Override
  public void attach(Linker linker) {
    _bitmapFactory = (Binding<BitmapFactory>)
        linker.requestBinding("com.apple.fashion.image.BitmapFactory",
        TocListItemView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> get,
      Set<Binding<?>> injectMembers) {
    injectMembers.add(_bitmapFactory);
  }

  @Override
  public void injectMembers(TocListItemView object) {
    // Runs during the view's constructor, so _bitmapFactory is set before setArticle can decode a
    // thumbnail.
    object._bitmapFactory = _bitmapFactory.get();
  }

}

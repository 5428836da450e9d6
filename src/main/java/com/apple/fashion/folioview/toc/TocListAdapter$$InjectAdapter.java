/*
 * Supplies the ThreadUtils dependency to a TocListAdapter's injected field through Dagger's
 * binding protocol. The linker calls attach to resolve the ThreadUtils binding, getDependencies
 * reports it so the graph can link it, and injectMembers then copies the resolved instance into
 * the adapter's _threadUtils field.
 */
package com.apple.fashion.folioview.toc;

import com.apple.fashion.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of {@link TocListAdapter}.
 */
public final class TocListAdapter$$InjectAdapter
    extends Binding<TocListAdapter>
    implements MembersInjector<TocListAdapter>
{
  private Binding<ThreadUtils> _threadUtils;

  public TocListAdapter$$InjectAdapter() {
    // The null provide key makes this a members-only binding: it fills fields of an existing
    // adapter and never constructs one.
    super(null, "members/com.apple.fashion.folioview.toc.TocListAdapter",
        false, TocListAdapter.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>)
        linker.requestBinding("com.apple.fashion.utils.concurrent.ThreadUtils",
            TocListAdapter.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> get,
      Set<Binding<?>> injectMembers) {
    injectMembers.add(_threadUtils);
  }

  @Override
  public void injectMembers(TocListAdapter object) {
    // Depends on attach having run first; before that _threadUtils is null and this call throws a
    // NullPointerException.
    object._threadUtils = _threadUtils.get();
  }
}

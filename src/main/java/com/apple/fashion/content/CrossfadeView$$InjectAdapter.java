/*
 * Dagger members injector for CrossfadeView: attach asks the linker for the ThreadUtils binding,
 * and getDependencies reports it as a members-injection dependency. injectMembers copies that
 * binding's instance into the view's _threadUtils field, so attach must run before injectMembers.
 */
package com.apple.fashion.content;

import com.apple.fashion.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView> implements MembersInjector<CrossfadeView>
{
  private Binding<ThreadUtils> _threadUtils;

  public CrossfadeView$$InjectAdapter()
  {
    super(null, "members/com.apple.fashion.content.CrossfadeView", false, CrossfadeView.class);
  }

  public void attach(Linker linker)
  {
    this._threadUtils = ((Binding)linker.requestBinding("com.apple.fashion.utils.concurrent.ThreadUtils", CrossfadeView.class));
  }

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(this._threadUtils);
  }

  public void injectMembers(CrossfadeView crossfadeView)
  {
    crossfadeView._threadUtils = this._threadUtils.get();
  }
}

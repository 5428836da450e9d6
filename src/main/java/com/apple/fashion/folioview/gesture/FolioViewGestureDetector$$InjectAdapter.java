/*
 * Builds FolioViewGestureDetector instances for Dagger's runtime linker. Calls must run in order:
 * attach resolves the Context and FolioViewGestureListener bindings, getDependencies reports them,
 * and get builds a detector from their current values.
 */
package com.apple.fashion.folioview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioViewGestureDetector$$InjectAdapter extends Binding<FolioViewGestureDetector> implements Provider<FolioViewGestureDetector> {
  private Binding<Context> context;
  private Binding<FolioViewGestureListener> listener;

  public FolioViewGestureDetector$$InjectAdapter() {
    // The true flag marks this binding as singleton-scoped, matching the detector's Singleton
    // annotation.
    super("com.apple.fashion.folioview.gesture.FolioViewGestureDetector", "members/com.apple.fashion.folioview.gesture.FolioViewGestureDetector", true, FolioViewGestureDetector.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", FolioViewGestureDetector.class);
    listener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.apple.fashion.folioview.gesture.FolioViewGestureListener", FolioViewGestureDetector.class);
  }

  @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    // Both are constructor dependencies, so they go into get and injectMembers stays empty.
    get.add(context);
    get.add(listener);
  }

  @Override public FolioViewGestureDetector get() {
    // Both fields start null, so calling this before attach throws a NullPointerException.
    return new FolioViewGestureDetector(context.get(), listener.get());
  }
}

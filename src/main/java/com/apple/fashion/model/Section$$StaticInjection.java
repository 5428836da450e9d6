/*
 * Fills Section's static PersistenceManager field from the dependency graph: attach requests the
 * binding through the linker, and inject, which needs attach to have run first, stores its
 * instance in Section._persistenceManager.
 */
package com.apple.fashion.model;

import com.apple.fashion.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Section$$StaticInjection extends StaticInjection {
   private Binding<PersistenceManager> _persistenceManager;

   @Override
   public void attach(Linker linker) {
      _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.apple.fashion.persistence.PersistenceManager", Section.class);
   }

   @Override
   public void inject() {
      Section._persistenceManager = _persistenceManager.get();
   }
}

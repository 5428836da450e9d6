/*
 * Fills FolioArchive's static PersistenceManager: attach resolves the binding and inject writes
 * the static field, which FolioArchive.getDao needs before it can first create the DAO.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding for {@code @Inject} static fields on {@link FolioArchive}.
 */
public final class FolioArchive$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.apple.fashion.persistence.PersistenceManager", FolioArchive.class);
  }

  @Override public void inject() {
    FolioArchive._persistenceManager = _persistenceManager.get();
  }
}

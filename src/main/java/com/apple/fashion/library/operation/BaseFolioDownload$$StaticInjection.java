/*
 * Fills BaseFolioDownload's static PersistenceManager field through Dagger: attach requests the
 * binding by type name, and inject, which needs attach to have run first, writes the value that
 * all instances share.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BaseFolioDownload$$StaticInjection extends StaticInjection {
    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.apple.fashion.persistence.PersistenceManager", BaseFolioDownload.class);
    }

    @Override
    public void inject() {
        BaseFolioDownload._persistenceManager = _persistenceManager.get();
    }
}

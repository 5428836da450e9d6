/*
 * Fills the static PersistenceManager field of BaseSectionDownload: attach requests the binding
 * from the Linker, and inject, which needs attach to have run first, assigns its value once, so
 * every instance shares that manager.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BaseSectionDownload$$StaticInjection extends StaticInjection
{
    private Binding<PersistenceManager> _persistenceManager;

    public BaseSectionDownload$$StaticInjection() { }

    @Override public void attach(Linker linker)
    {
        _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.apple.fashion.persistence.PersistenceManager", BaseSectionDownload.class);
    }

    @Override public void inject()
    {
        BaseSectionDownload._persistenceManager = _persistenceManager.get();
    }

}

/*
 * Injects a ContentImpl's fields with its persistence manager, signal factory, background executor
 * and file and storage helpers. Each dependency is resolved through the linker by its fully
 * qualified type name. That lookup happens in attach, which must run before injectMembers;
 * otherwise the five bindings are still null. The adapter never creates ContentImpl instances. It
 * only fills in objects built elsewhere, before their postConstruct runs.
 */
package com.apple.fashion.model;

import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.StorageUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ContentImpl>} implementation which satisfies
 * Dagger's infrastructure requirements for injecting the
 * {@code @Inject} fields of {@code ContentImpl}.
 * This class is an internal implementation detail, and should never be used
 * or referenced by application code.
 *
 * @see ContentImpl
 */
public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl> implements MembersInjector<ContentImpl> {
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<FileUtils> _fileUtils;
    private Binding<StorageUtils> _storageUtils;

    public ContentImpl$$InjectAdapter() {
        // No provide key is passed, only the members key, so this binding supports member
        // injection but cannot supply instances; the false marks it as non-singleton.
        super(null, "members/com.apple.fashion.model.ContentImpl", false, ContentImpl.class);
    }

    /**
     * Used to fetch dependencies of ContentImpl.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Each binding is requested on behalf of ContentImpl, so a failed lookup is reported
        // against that class.
        _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.apple.fashion.persistence.PersistenceManager", ContentImpl.class);
        _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.apple.fashion.signal.SignalFactory", ContentImpl.class);
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor", ContentImpl.class);
        _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.apple.fashion.utils.FileUtils", ContentImpl.class);
        _storageUtils = (Binding<StorageUtils>)linker.requestBinding("com.apple.fashion.utils.StorageUtils", ContentImpl.class);
    }

    /**
     * All five bindings are reported as dependencies and none as injectable, so the graph links
     * them before this adapter is used.
     */
    @Override public void getDependencies(Set<Binding<?>> injectable, Set<Binding<?>> dependencies) {
        dependencies.add(_persistenceManager);
        dependencies.add(_signalFactory);
        dependencies.add(_executor);
        dependencies.add(_fileUtils);
        dependencies.add(_storageUtils);
    }

    /**
     * The target fields are package-private in ContentImpl, which is why this adapter lives in the
     * same package.
     */
    @Override public void injectMembers(ContentImpl object) {
        object._persistenceManager = _persistenceManager.get();
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
        object._fileUtils = _fileUtils.get();
        object._storageUtils = _storageUtils.get();
    }
}

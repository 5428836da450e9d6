package com.apple.fashion.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioFactory>} implementation which satisfies
 * Dagger's infrastructure requirements for constructing
 * {@code FolioFactory} and injecting its {@code @Inject} fields.
 * This class is an internal implementation detail, and should never be used
 * or referenced by application code.
 *
 * @see FolioFactory
 */
public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory> implements MembersInjector<FolioFactory>, Provider<FolioFactory> {
    private Binding<ObjectGraph> applicationGraph;

    public FolioFactory$$InjectAdapter() {
        // Provide key and members key are both the class name. True marks it a singleton, matching
        // @Singleton.
        super("com.apple.fashion.model.FolioFactory", "members/com.apple.fashion.model.FolioFactory", true, FolioFactory.class);
    }

    /**
     * Used to fetch dependencies of FolioFactory.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Requests the object graph itself, which the factory uses to inject what it creates.
        applicationGraph = (Binding<ObjectGraph>)linker.requestBinding("dagger.ObjectGraph", FolioFactory.class);
    }

    @Override public void getDependencies(Set<Binding<?>> injectable, Set<Binding<?>> dependencies) {
        dependencies.add(applicationGraph);
    }

    @Override public FolioFactory get() {
        FolioFactory result = new FolioFactory();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(FolioFactory object) {
        object.applicationGraph = applicationGraph.get();
    }
}

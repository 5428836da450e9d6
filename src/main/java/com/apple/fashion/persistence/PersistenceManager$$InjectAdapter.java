/*
 * Dagger binding for PersistenceManager. attach resolves the cache and the database helper, and
 * get builds the manager with its empty constructor and then sets both fields. Unlike the other
 * adapters, it has no superclass injection step. attach must precede get or injectMembers, or the
 * bindings are null.
 */
package com.apple.fashion.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding for PersistenceManager
 */
public final class PersistenceManager$$InjectAdapter
    extends Binding<PersistenceManager>
    implements MembersInjector<PersistenceManager>, Provider<PersistenceManager> {

  // Dependencies
  private Binding<ModelObjectCache> modelObjectCacheBinding;
  /**
   * Resolved through ApplicationOpenHelper's singleton binding, which sets its constructor's
   * single-instance counter to 1 when it is first requested.
   */
  private Binding<ApplicationOpenHelper> helperBinding;

  public PersistenceManager$$InjectAdapter() {
    super("com.apple.fashion.persistence.PersistenceManager", "members/com.apple.fashion.persistence.PersistenceManager", true, PersistenceManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    modelObjectCacheBinding = (Binding<ModelObjectCache>) linker.requestBinding("com.apple.fashion.persistence.ModelObjectCache", PersistenceManager.class);
    helperBinding = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.apple.fashion.persistence.ApplicationOpenHelper", PersistenceManager.class);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are field dependencies, since the constructor takes no arguments.
    injectMembersBindings.add(modelObjectCacheBinding);
    injectMembersBindings.add(helperBinding);
  }

  @Override
  public PersistenceManager get() {
    PersistenceManager result = new PersistenceManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PersistenceManager object) {
    // Plain field assignments with no superclass injection step, because this class has no
    // injected superclass.
    object._modelObjectCache = modelObjectCacheBinding.get();
    object._helper = helperBinding.get();
  }

}

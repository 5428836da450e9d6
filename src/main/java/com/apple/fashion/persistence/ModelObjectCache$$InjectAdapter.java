/*
 * Dagger binding for ModelObjectCache. Its constructor takes nothing, so attach requests only the
 * ObjectGraph for the field and the members injector of ReferenceObjectCache. get builds the cache
 * with the no-argument constructor and then calls injectMembers. attach must run first, or both
 * binding fields are null.
 */
package com.apple.fashion.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding for ModelObjectCache
 */
public final class ModelObjectCache$$InjectAdapter
    extends Binding<ModelObjectCache>
    implements MembersInjector<ModelObjectCache>, Provider<ModelObjectCache> {

  // Dependencies
  private Binding<ObjectGraph> applicationGraph;

  // Super class.
  private Binding<ReferenceObjectCache> supertype;

  public ModelObjectCache$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching the class's @Singleton.
    super("com.apple.fashion.persistence.ModelObjectCache", "members/com.apple.fashion.persistence.ModelObjectCache", true, ModelObjectCache.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class);
    supertype = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, false, true);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go in the inject-members set because neither is needed to construct the object.
    injectMembersBindings.add(applicationGraph);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ModelObjectCache get() {
    ModelObjectCache result = new ModelObjectCache();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ModelObjectCache object) {
    // The graph is stored before superclass injection, so a later put can inject entities through
    // it.
    object.applicationGraph = applicationGraph.get();
    supertype.injectMembers(object);
  }

}

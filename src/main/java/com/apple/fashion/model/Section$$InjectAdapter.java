package com.apple.fashion.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Creates sections and injects their members. Section has no injected instance fields, so all
 * injection goes to ContentImpl's members binding.
 */
public final class Section$$InjectAdapter extends Binding<Section> implements MembersInjector<Section>, Provider<Section> {
   private Binding<ContentImpl> supertype;

   public Section$$InjectAdapter() {
      super("com.apple.fashion.model.Section", "members/com.apple.fashion.model.Section", false, Section.class);
   }

   /**
    * Used internally to link bindings/providers together at run time
    * according to their dependency graph.
    */
   @Override
   public void attach(Linker linker) {
      supertype = (Binding<ContentImpl>) linker.requestBinding("members/com.apple.fashion.model.ContentImpl", Section.class, false, true);
   }

   /**
    * Used internally to collect dependencies for bindings/providers
    * according to their dependency graph.
    */
   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(supertype);
   }

   @Override
   public Section get() {
      // Uses the no-argument constructor; postConstruct is not called here.
      Section result = new Section();
      injectMembers(result);
      return result;
   }

   @Override
   public void injectMembers(Section object) {
      supertype.injectMembers(object);
   }

}

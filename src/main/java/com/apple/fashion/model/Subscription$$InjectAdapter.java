package com.apple.fashion.model;

import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A JSR-330 injector which injects the dependencies of {@code Subscription}s.
 *
 */
public final class Subscription$$InjectAdapter extends Binding<Subscription> implements MembersInjector<Subscription>, Provider<Subscription> {
   /**
    * Instance dependencies of Subscription; both are required, not members-only.
    */
   private Binding<SignalFactory> _signalFactory;
   private Binding<LibraryModel> _libraryModel;

   public Subscription$$InjectAdapter() {
      super("com.apple.fashion.model.Subscription", "members/com.apple.fashion.model.Subscription", false, Subscription.class);
   }

   /**
    * Used internally to link bindings/providers together at run time
    * according to their dependency graph.
    */
   @Override
   public void attach(Linker linker) {
      _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.apple.fashion.signal.SignalFactory", Subscription.class);
      _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.apple.fashion.library.model.LibraryModel", Subscription.class);
   }

   /**
    * Used internally to collect dependencies for bindings/providers
    * according to their dependency graph.
    */
   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(_signalFactory);
      injectMembersBindings.add(_libraryModel);
   }

   @Override
   public Subscription get() {
      // The no-argument constructor marks the object as already persisted. postConstruct is not
      // called here, so the signal and hash key are still null.
      Subscription result = new Subscription();
      injectMembers(result);
      return result;
   }

   @Override
   public void injectMembers(Subscription object) {
      // postConstruct creates its signal from _signalFactory, so this must run first.
      object._signalFactory = _signalFactory.get();
      object._libraryModel = _libraryModel.get();
   }

}

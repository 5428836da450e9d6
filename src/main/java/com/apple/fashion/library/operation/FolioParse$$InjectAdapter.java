/*
 * Connects FolioParse to the Dagger object graph. attach looks up the OperationFactory binding and
 * the members binding of the Operation superclass, and getDependencies reports both. injectMembers
 * then fills the field and lets the superclass binding inject its own members. attach must run
 * before injectMembers, because both Binding fields stay null until then.
 */
package com.apple.fashion.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FolioParse$$InjectAdapter extends Binding<FolioParse>
         implements MembersInjector<FolioParse>
 {
   private Binding<OperationFactory> _operationFactory;
   private Binding<Operation> supertype;


   public FolioParse$$InjectAdapter()
   {
     // Passing null as the provide key registers only a members key, so this adapter fills fields
     // of an existing FolioParse rather than creating one.
     super(null, "members/com.apple.fashion.library.operation.FolioParse", false, FolioParse.class);
   }


   @Override
   public void attach(Linker linker)
   {
     _operationFactory = ((Binding<OperationFactory>)linker.requestBinding("com.apple.fashion.library.operation.OperationFactory", FolioParse.class));
     supertype = ((Binding<Operation>)linker.requestBinding("members/com.apple.fashion.library.operation.Operation", FolioParse.class, false, true));
   }


   @Override
   public void getDependencies(java.util.Set<Binding<?>> getBindings, java.util.Set<Binding<?>> injectMembersBindings)
   {
     injectMembersBindings.add(_operationFactory);
     injectMembersBindings.add(supertype);
   }


   @Override
   public void injectMembers(FolioParse object)
   {
     object._operationFactory = _operationFactory.get();
     supertype.injectMembers(object);
   }

 }

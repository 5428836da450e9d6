/*
 * Injects FolioPurchase's four service fields through Dagger. attach resolves the entitlement,
 * tracker, purchasing-factory and persistence bindings, plus the members binding of the Operation
 * superclass. getDependencies reports all five to the linker. injectMembers copies each binding's
 * value into the matching package-visible field before handing the object to the superclass
 * binding. attach has to run before injectMembers, because every Binding field stays null until
 * the linker supplies it.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.analytics.TrackerService;
import com.apple.fashion.entitlement.EntitlementService;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.purchasing.PurchasingServiceFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FolioPurchase$$InjectAdapter extends Binding<FolioPurchase>
         implements MembersInjector<FolioPurchase>
 {
   private Binding<EntitlementService> _entitlementService;
   private Binding<TrackerService> _trackerService;
   private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
   private Binding<PersistenceManager> _persistenceManager;
   private Binding<Operation> supertype;


   public FolioPurchase$$InjectAdapter()
   {
     // Only a members key is registered, since the provide key is null, so this adapter fills
     // fields of an existing FolioPurchase instead of building one.
     super(null, "members/com.apple.fashion.library.operation.FolioPurchase", false, FolioPurchase.class);
   }


   @Override
   public void attach(Linker linker)
   {
     _entitlementService = ((Binding<EntitlementService>)linker.requestBinding("com.apple.fashion.entitlement.EntitlementService", FolioPurchase.class));
     _trackerService = ((Binding<TrackerService>)linker.requestBinding("com.apple.fashion.analytics.TrackerService", FolioPurchase.class));
     _purchasingServiceFactory = ((Binding<PurchasingServiceFactory>)linker.requestBinding("com.apple.fashion.purchasing.PurchasingServiceFactory", FolioPurchase.class));
     _persistenceManager = ((Binding<PersistenceManager>)linker.requestBinding("com.apple.fashion.persistence.PersistenceManager", FolioPurchase.class));
     // The "members/" key asks for the injector of Operation's own fields rather than for a
     // provider of Operation instances.
     supertype = ((Binding<Operation>)linker.requestBinding("members/com.apple.fashion.library.operation.Operation", FolioPurchase.class, false, true));
   }


   @Override
   public void getDependencies(java.util.Set<Binding<?>> getBindings, java.util.Set<Binding<?>> injectMembersBindings)
   {
     injectMembersBindings.add(_entitlementService);
     injectMembersBindings.add(_trackerService);
     injectMembersBindings.add(_purchasingServiceFactory);
     injectMembersBindings.add(_persistenceManager);
     injectMembersBindings.add(supertype);
   }


   @Override
   public void injectMembers(FolioPurchase object)
   {
     object._entitlementService = _entitlementService.get();
     object._trackerService = _trackerService.get();
     object._purchasingServiceFactory = _purchasingServiceFactory.get();
     object._persistenceManager = _persistenceManager.get();
     // The superclass binding runs last, after the four fields of this class are set, so
     // Operation's injected fields land on the same object.
     supertype.injectMembers(object);
   }

 }

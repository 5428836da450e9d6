/*
 * Injects the seven service fields of LibraryUpdate and then those of its Operation superclass.
 * attach asks the linker for one binding per field, keyed by the field's fully qualified type
 * name, plus a "members/" binding for Operation. getDependencies hands all eight bindings back to
 * the linker. injectMembers reads a value from each field binding into the target, then passes the
 * same object to the Operation binding. The bindings are null until attach runs, so attach must
 * come before injectMembers.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.distribution.DistributionService;
import com.apple.fashion.entitlement.EntitlementService;
import com.apple.fashion.model.FolioFactory;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.purchasing.PurchasingServiceFactory;
import com.apple.fashion.utils.RenditionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects the members of LibraryUpdate, including those of its Operation superclass.
 */
public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate> implements MembersInjector<LibraryUpdate>
{
	private Binding<PersistenceManager> _persistenceManager;
	private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
	private Binding<EntitlementService> _entitlementService;
	private Binding<RenditionUtils> _renditionUtils;
	private Binding<DistributionService> _distributionService;
	private Binding<FolioFactory> _folioFactory;
	private Binding<SettingsService> _settingsService;

	/**
	 * Fills the fields Operation declares itself, so they are not repeated in this adapter.
	 */
	private Binding<Operation> _operationBinding;

	public LibraryUpdate$$InjectAdapter()
	{
		// The null provide key makes this adapter inject members only and never construct
		// LibraryUpdate, whose constructor takes a LibraryModel argument.
		super(null, "members/com.apple.fashion.library.operation.LibraryUpdate", false, LibraryUpdate.class);
	}

	@Override
	public void attach(Linker linker)
	{
		// Bindings for this class's injected fields
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
				"com.apple.fashion.persistence.PersistenceManager", LibraryUpdate.class);
		// Each key is the fully qualified type name of the matching field, so it must change
		// whenever that field's type changes.
		_purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding(
				"com.apple.fashion.purchasing.PurchasingServiceFactory", LibraryUpdate.class);
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding(
				"com.apple.fashion.entitlement.EntitlementService", LibraryUpdate.class);
		_renditionUtils = (Binding<RenditionUtils>) linker.requestBinding(
				"com.apple.fashion.utils.RenditionUtils", LibraryUpdate.class);
		_distributionService = (Binding<DistributionService>) linker.requestBinding(
				"com.apple.fashion.distribution.DistributionService", LibraryUpdate.class);
		_folioFactory = (Binding<FolioFactory>) linker.requestBinding(
				"com.apple.fashion.model.FolioFactory", LibraryUpdate.class);
		_settingsService = (Binding<SettingsService>) linker.requestBinding(
				"com.apple.fashion.configuration.SettingsService", LibraryUpdate.class);

		// Super class members binding
		_operationBinding = (Binding<Operation>) linker.requestBinding(
				"members/com.apple.fashion.library.operation.Operation", LibraryUpdate.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set1)
	{
		// Add this class's injection dependencies
		set1.add(_persistenceManager);
		// Every binding goes into the second set, which holds members-injection dependencies; the
		// first set stays empty because nothing is constructed.
		set1.add(_purchasingServiceFactory);
		set1.add(_entitlementService);
		set1.add(_renditionUtils);
		set1.add(_distributionService);
		set1.add(_folioFactory);
		set1.add(_settingsService);

		// Add the super classes' dependencies
		set1.add(_operationBinding);
	}

	@Override
	public void injectMembers(LibraryUpdate libraryUpdate)
	{
		// The target fields are package-private, so this adapter, in the same package, can assign
		// them directly.
		libraryUpdate._persistenceManager = _persistenceManager.get();
		libraryUpdate._purchasingServiceFactory = _purchasingServiceFactory.get();
		libraryUpdate._entitlementService = _entitlementService.get();
		libraryUpdate._renditionUtils = _renditionUtils.get();
		libraryUpdate._distributionService = _distributionService.get();
		libraryUpdate._folioFactory = _folioFactory.get();
		libraryUpdate._settingsService = _settingsService.get();

		// Force injection of the super class
		_operationBinding.injectMembers(libraryUpdate);
	}
}

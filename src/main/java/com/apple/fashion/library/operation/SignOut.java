/*
 * Signs the user out, then adjusts the folios in the library model. When the settings service
 * reports the content-viewer mode, it cancels downloads and removes every folio that is not
 * installed. Otherwise it cancels paid downloads in progress and, when online, matches each
 * folio's product id against the fetched entitlements. Matched folios get the entitlement's
 * details, and unmatched ones get an empty entitlement type. When offline or when fetching fails,
 * it clears only "integrator" entitlements, and it persists the model whenever an update reported
 * a change.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.auth.AuthenticationProvider;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.entitlement.Entitlement;
import com.apple.fashion.entitlement.EntitlementService;
import com.apple.fashion.entitlement.exceptions.EntitlementException;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.vo.FolioDescriptor;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.utils.NetworkUtils;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignOut extends Operation<Void> {

	/**
	 * Filled by SignOut$$InjectAdapter, not set through the constructor.
	 */
	@Inject AuthenticationProvider _authenticationProvider;
	@Inject EntitlementService _entitlementService;
	@Inject LibraryModel _libraryModel;
	@Inject NetworkUtils _networkUtils;
	@Inject PersistenceManager _persistenceManager;
	@Inject SettingsService _settingsService;

	protected SignOut(){
		super(true);
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		setOwner(_libraryModel);
	}

	@Override
	protected void doWork() throws Throwable {
		boolean shouldPersist = false;
		
		// Runs before either branch, so logout has already happened even if a later step throws.
		_authenticationProvider.logout();
		
		if(_settingsService.isAdobeContentViewer()){
			doWorkForAdobeContentViewer();
		}else{
			// A multimap because several folios can share one product id; folios with a null or
			// empty product id never enter it and are left untouched by the reconciliation below.
			Multimap<String, Folio> foliosByProductId = HashMultimap.create();
			Collection<Folio> folios = _libraryModel.getFolios().values();
			for(Folio folio: folios){
				if(!Strings.isNullOrEmpty(folio.getProductId())){
					foliosByProductId.put(folio.getProductId(), folio);
					if(!folio.isFree() && folio.isDownloading() && folio.getEntitlementType() != null){
						// cancel paid downloads in progress
						Operation currentOperation = folio.getCurrentStateChangingOperation();
						if(currentOperation != null && currentOperation instanceof BaseFolioDownload){
							currentOperation.cancel();
						}
					}
				}
			}

			if(_networkUtils.isOnline()){
				boolean changesMade = false;
				try {
					// A null list skips the reconciliation entirely, so nothing changes and
					// nothing is persisted.
					final List<Entitlement> entitlements = _entitlementService.getEntitlements();
					if(entitlements != null){
						// loop on the current entitlements to see which of our folios are on the list
						for(Entitlement entitlement: entitlements){
							// Guava returns an empty collection, not null, for an unknown key,
							// which is why isEmpty is the test.
							final Collection<Folio> currentFolios = foliosByProductId.get(entitlement.productId);
							if(currentFolios.isEmpty()){
								DpsLog.e(DpsLogCategory.AUTHENTICATION, "A pending update for folio with product id %scould not complete because the folio could not be found.", entitlement.productId);
							}else{
								for(final Folio currentFolio: currentFolios){
									final FolioDescriptor descriptor = new FolioDescriptor();
									descriptor.id = currentFolio.getId();
									descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
									descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
									descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
									// updateWith comes before the || so it runs for every folio;
									// with the operands reversed, it would be skipped once
									// changesMade is true.
									changesMade = currentFolio.updateWith(this._key, descriptor) || changesMade;
								}
								// Removing matched ids leaves only unentitled folios. Example:
								// folios A(p1) and B(p2) with entitlements [p1] update A, drop p1,
								// and leave B to be cleared below.
								foliosByProductId.removeAll(entitlement.productId);
							}
						}
						//any remaining folios are no longer entitled; clear their entitlement.
						for(final Folio remainingFolio: foliosByProductId.values()){
							final FolioDescriptor descriptor = new FolioDescriptor();
							descriptor.id = remainingFolio.getId();
							// An empty type, rather than null, marks the folio as no longer
							// entitled.
							descriptor.entitlementType = "";
							changesMade = remainingFolio.updateWith(this._key, descriptor) || changesMade;
						}
					}
					if(changesMade){
						_libraryModel.persist();
						shouldPersist = false;
					}
				} catch (final EntitlementException exception) {
					DpsLog.e(DpsLogCategory.AUTHENTICATION, exception,  "exception while trying to get entitlements.");
					//on failure only the integrator entitlements are cleared
					changesMade = clearIntegratorEntitlements(foliosByProductId.values()) || changesMade;
					if (changesMade || shouldPersist) {
						shouldPersist = true;
					}
				}
			} else {
				// Offline, the server list cannot be checked, so only integrator entitlements are
				// cleared.
				if (clearIntegratorEntitlements(foliosByProductId.values())) {
					shouldPersist = true;
				}
			}
			
			if (shouldPersist) {
				_libraryModel.persist();
			}
		}
	}

	/**
	 * Unlike the other branch, this cancels every folio download in progress, paid or free. Folios
	 * are gathered first and removed after the loop instead of during iteration over the model's
	 * collection.
	 */
	private void doWorkForAdobeContentViewer() throws Throwable {
		List<Folio> toRemove = new ArrayList<Folio>();
		Collection<Folio> folios = _libraryModel.getFolios().values();
		for(Folio folio: folios){
			// cancel downloads in progress
			Operation currentOperation = folio.getCurrentStateChangingOperation();
			if(currentOperation instanceof BaseFolioDownload){
				currentOperation.cancel();
			}
			
			if (! folio.isInstalled()) {
				toRemove.add(folio);
			}
		}
		
		// With no uninstalled folios, the model is neither changed nor persisted.
		if (toRemove.size() > 0) {
			_libraryModel.removeFolios(_key, toRemove);
			// The model is persisted after the removal and before each removed folio's own
			// unpersist call.
			_libraryModel.persist();
			for (Folio folio: toRemove)
				folio.unpersist();
		}
	}

	/**
	 * Returns true when any updateWith call reports a change. The constant-first equals also
	 * handles a null entitlement type without throwing.
	 */
	private boolean clearIntegratorEntitlements (Collection<Folio> folios) {
		boolean changesMade = false;
		for(final Folio remainingFolio: folios){
			//wipe entitlements that came from the integrator
			if ("integrator".equals(remainingFolio.getEntitlementType())) {
				FolioDescriptor descriptor = new FolioDescriptor();
				descriptor.id = remainingFolio.getId();
				descriptor.entitlementType = "";
				// updateWith is placed first so every integrator folio is cleared, not just the
				// first one that reports a change.
				changesMade = remainingFolio.updateWith(this._key, descriptor) || changesMade;
			}
		}
		return changesMade;
	}
}

package com.apple.fashion.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.apple.fashion.LibraryActivity;
import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.ViewerException;
import com.apple.fashion.ViewerExceptionCode;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.distribution.DistributionService;
import com.apple.fashion.distribution.DistributionService.GetFoliosResponse;
import com.apple.fashion.entitlement.Entitlement;
import com.apple.fashion.entitlement.EntitlementService;
import com.apple.fashion.entitlement.exceptions.EntitlementException;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.operation.exceptions.DistributionException;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.FolioFactory;
import com.apple.fashion.model.Subscription;
import com.apple.fashion.model.vo.FolioDescriptor;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.purchasing.Product;
import com.apple.fashion.purchasing.PurchasingServiceFactory;
import com.apple.fashion.purchasing.Receipt;
import com.apple.fashion.utils.HttpUtils;
import com.apple.fashion.utils.RenditionUtils;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Syncs the library model's folios and subscriptions with the distribution server, the purchasing
 * store and the entitlement service, then persists the model once if anything changed.
 */
public class LibraryUpdate extends Operation<Void>
{
	@Inject	PersistenceManager		_persistenceManager;
	@Inject	PurchasingServiceFactory _purchasingServiceFactory;
	@Inject	EntitlementService		_entitlementService;
	@Inject	RenditionUtils			_renditionUtils;
	@Inject	DistributionService		_distributionService;
	@Inject	FolioFactory			_folioFactory;
	@Inject	SettingsService			_settingsService;
	
	private LibraryModel _libraryModel;
		
	// Working copy of the library model's folios.  Set to null when we are done with it.
	Map<String, Folio> _pendingRemovals = null;	
	
	// All of these folios should attempt to find their product ID's in the purchase service.
	Multimap<String, FolioDescriptor> _pendingFolioUpdates = null;
		

	public LibraryUpdate(LibraryModel libraryModel)
	{
		super(true);
		
		 _libraryModel = libraryModel;
		 
		 // doWork calls checkForInterruption() between steps and inside the folio loop, which is
		 // where a cancel can take effect.
		 _isCancelable = true;
	}
	
	@Override
	public void postConstruct()
	{
		super.postConstruct();
		
		setOwner(_libraryModel);		
	}
	
	@Override
	public void doWork() throws Throwable
	{
		boolean persistLibrary = false;
        // Entries are dropped as server descriptors match them, so whatever is left after
        // processLatestFolioList is treated as gone from the server.
        _pendingRemovals = _libraryModel.getFolios().clone();
        // Keyed by product ID. Several folios can share one product ID, and HashMultimap stores a
        // duplicate (productId, descriptor) pair only once.
        _pendingFolioUpdates = HashMultimap.create();
        DistributionException exceptionToThrow = null;
        String lastModifiedDate;
        GetFoliosResponse getFoliosResponse = null;
        
        // The server is asked unless content-viewer mode is on without authentication. In that
        // case getFoliosResponse stays null and the else branch below works from local folios.
        if (!_settingsService.isAdobeContentViewer() || _distributionService.isAuthenticated())
        {
            lastModifiedDate = _libraryModel.getServerLastModifiedDate();
            // Sending the stored last-modified date lets the server answer HTTP_NOT_MODIFIED,
            // which checkResponse accepts without error.
            getFoliosResponse = _distributionService.getFolios(lastModifiedDate, _settingsService.getSupportedRenditionsAsServerString());
            try
            {
                // The error is held rather than thrown, so the update goes on with local data and
                // the error is rethrown only after persisting.
                checkResponse(getFoliosResponse);
            } 
            catch (DistributionException e)
            {
                exceptionToThrow = e;
                handleException(e, getFoliosResponse);
            }
        }
            
        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()");
        checkForInterruption();
        
        // Only a successful response with a descriptor list replaces the folio set. A 304, an
        // error or a skipped request falls back to the folios already in the model.
        if (getFoliosResponse != null && getFoliosResponse.descriptors != null && HttpUtils.isHttpSuccessful(getFoliosResponse.responseCode))
        {
        	persistLibrary = processLatestFolioList(getFoliosResponse);
        }
        else
        {
        	
        	// If we got a HTTP_NOT_MODIFIED response, remove the folios which are still missing product data.
        	if (getFoliosResponse != null && getFoliosResponse.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
        		persistLibrary |= removeUnavailableFolios();
                        
            // Each local folio with a product ID gets a descriptor that carries only its ID, so
            // store prices and entitlements are still refreshed without a server list.
            for (final Folio folio : _libraryModel.getFolios().values())
            {
            	// only add folios to the pendingFolioUpdate if they have product Ids. 
            	if (!Strings.isNullOrEmpty(folio.getProductId()))
				{            	
	            	FolioDescriptor fd = new FolioDescriptor();
					fd.id = folio.getId();          
					
	                _pendingFolioUpdates.put(folio.getProductId(), fd);
				}
					
                checkForInterruption();
            }            
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()");
        checkForInterruption();
            
        // Receipts, entitlements and store products are consulted only outside content-viewer
        // mode. In that mode, pending descriptors go straight to the final apply loop.
        if (!_settingsService.isAdobeContentViewer())
        {
            // Receipts are registered before entitlements are fetched. The entitlement step then
            // overwrites entitlementType on the same descriptors, stamping entitled ones and
            // clearing the rest unless the folio is "UNSYNCED".
            persistLibrary |= updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions();
                        
            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()");
            checkForInterruption();
            
            // Construct the mapping for entitlement type to the right folio.
            if (_pendingFolioUpdates.size() > 0)
            {
                // Stamps the pending descriptors of entitled folios with their entitlement details.
                updatePendingFolioDescriptorsWithEntitlements();
                
                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()");
                checkForInterruption();
                // Ask the purchasing store for the product metadata of the pending folios.
                List<Product> products = getProducts();
                
                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()");
                checkForInterruption();
                
                // Some of these folios might be valid, but not purchased.
                if (products != null)
                {
                    for (Product product : products)
                    {
                        final String productId = product.id;
                        
                        // Update all the market details for these folios
                        for (FolioDescriptor fd : _pendingFolioUpdates.get(productId))
                        {
                            // Every folio that shares this product ID gets the same price and
                            // description.
                            updatePrice(fd, product.price, product.priceAmountMicros, product.priceCurrencyCode);
                            updateStoreDescription(fd, product.description);
                            applyDescriptorForFolio(fd);
                        }

                        // All folios with this product ID have been applied.
                        _pendingFolioUpdates.removeAll(productId);
                    }
                    
                    // Let's process everything else.  These are entries with product IDs which we couldn't find in our fetched products.
                    for (Iterator<FolioDescriptor> iter = _pendingFolioUpdates.values().iterator(); iter.hasNext();)
                    {
                        FolioDescriptor fd = iter.next();
                        
                        // Go through these folios and update their details. This way, if we couldn't find the purchase, we can still update the folios.
                        // Explicitly set these to "" so we know they've been processed when sync is called again.
                        updatePrice(fd, null, null, null);
                        applyDescriptorForFolio(fd);
                        // Removing through the values() iterator removes the entry from the
                        // multimap itself, so the final loop does not apply these descriptors
                        // again.
                        iter.remove();
                    }
                }
                
                // Regardless of if we got products, the pendingFolioUpdates were modified, so lets mark persistLibrary = true.
                persistLibrary = true;
            }
        }

        // Go through the remaining items in PendingFolioUpdates and apply them to the folios.  They should exist in the libraryModel still.
        if (_pendingFolioUpdates.size() > 0)
        {
            // Descriptors get here in content-viewer mode or when no products came back. Any
            // descriptor whose folio is missing stays in the map and is dropped at the reset
            // below.
            persistLibrary = true;
            for (Iterator<FolioDescriptor> iter = _pendingFolioUpdates.values().iterator(); iter.hasNext();)
            {
                FolioDescriptor descriptor = iter.next();
                if (applyDescriptorForFolio(descriptor))
                {
                    iter.remove();
                }
            }
        }
        
        if (persistLibrary)
        {
            // A single persist covers all additions, removals, subscription changes and descriptor
            // updates made above.
            _libraryModel.persist();
        }
                                    
        // These working sets are valid only during doWork. They are rebuilt at the start of each
        // run.
        _pendingRemovals = null;
        _pendingFolioUpdates = null;
        
        // The distribution error is thrown last, so a failed or refused fetch still keeps the
        // store and receipt changes persisted above.
        if (exceptionToThrow != null)
        {
            throw exceptionToThrow;
        }        
    	
	}
	
	// finds all folios in the pending removals set that are still missing product data and attempts to remove the folios. 
	private boolean removeUnavailableFolios() throws SQLException
	{
		boolean changed = false;
        List<Folio> unavailableFolios = new ArrayList<Folio>();

        // On a 304 nothing has been taken out of _pendingRemovals, so every folio in the model is
        // checked here.
        for (final Folio folio : _pendingRemovals.values())
        {
        	// Only add folios which are not viewable and have no server version.
        	if (!folio.isViewable() && folio.getCurrentServerVersion() == -1)
            {
                unavailableFolios.add(folio);
            }
        }
            
        if (unavailableFolios.size() > 0)
        {
            // Folios are removed from the model first and then unpersisted.
            _libraryModel.removeFolios(_key, unavailableFolios);
        	
	        // We should unpersists these folios as we no longer need them.
            for (final Folio folio : unavailableFolios)
            {
                folio.unpersist();
            }
            changed = true;
        }
        
        return changed;
	}
	
	// Called when we have an updated list from the server, which includes add / removes
	protected boolean processLatestFolioList(GetFoliosResponse getFoliosResponse) throws SQLException
	{
		boolean changed = false;
        List<Folio> foliosToAdd = new ArrayList<Folio>();
        List<Folio> unavailableFolios = new ArrayList<Folio>();
        
        // Descriptors without a supported rendition are dropped before matching. A folio whose
        // only descriptor is filtered out stays in _pendingRemovals and is hidden or removed
        // below.
        final List<FolioDescriptor> descriptors = _renditionUtils.filterFolioByRenditions(getFoliosResponse.descriptors);

        for (final FolioDescriptor descriptor : descriptors)
        {
            // processUpdatedFolioDetails takes a matched folio out of _pendingRemovals.
            Folio folio = _pendingRemovals.get(descriptor.id);
            
            // mark the folio with the correct status.
            if (folio != null)
            {
                if (!folio.shouldPersist() )
                {
                    // Mark this folio as should persist as it is both persisted && in the downloaded list.
                    changed = true;
                    folio.setShouldPersist(_key, true);
                }
                
                changed |= processUpdatedFolioDetails(descriptor, folio);
            }
            else
            {
            	Folio newFolio = _folioFactory.createFolio(descriptor);
                foliosToAdd.add(newFolio);
            	
             	// only add folios to the pendingFolioUpdate if they have product Ids.
            	if (!Strings.isNullOrEmpty(descriptor.productId))
				{  
                  // Only new folios with a product ID are queued for the store lookup that fills
                  // in their price.
                  _pendingFolioUpdates.put(descriptor.productId, descriptor);
				}
            }
        }
  
        // Prune out the folios that are PendingRemovals which are still viewable.
        for (final Folio folio : _pendingRemovals.values())
        {
            // hide viewable folios, while removing non-viewable folios
            if (folio.isViewable())
            {
                // Viewable folios are only marked for deletion and stay in the model. Only
                // non-viewable ones are removed and unpersisted.
                folio.markForDeletion(_key);
            } else
            {
                unavailableFolios.add(folio);
            }
        }
        
        // Apply additions
        if (foliosToAdd.size() > 0)
        {
            _libraryModel.addFolios(_key, foliosToAdd);
            changed = true;
        }
        
        // Apply removals
        if (unavailableFolios.size() > 0)
        {
            _libraryModel.removeFolios(_key, unavailableFolios);
            changed = true;

            // We should unpersists these folios as we no longer need them.
            for (final Folio folio : unavailableFolios)
            {
                folio.unpersist();
            }
        }

        // Recorded only after a successful list, so the next request asks for changes since this
        // response.
        _libraryModel.setServerLastModifiedDate(_key, getFoliosResponse.lastModified);
        
        return changed;
	}

    /**
     * Returns true only when the folio was updated here. A descriptor deferred to
     * _pendingFolioUpdates returns false and is applied later in doWork.
     */
    private boolean processUpdatedFolioDetails(final FolioDescriptor descriptor, Folio folio)
    {
    	boolean changed = false;

    	// Price fields are cleared only on a paid-to-free change, and they are set to "" rather
    	// than null.
    	if (!folio.isFree() && descriptor.isFree)
	    {
	        // If a folio has just become free, get rid of the price.
	        descriptor.price = "";
	        descriptor.priceAmountMicros = "";
	        descriptor.priceCurrencyCode = "";
	    }
    	
        // Remove the folio from pending removals so we know not to remove this folio.
        _pendingRemovals.remove(descriptor.id);

      // only add folios to the pendingFolioUpdate if they have product Ids, so their product info is looked up later.
        if (!Strings.isNullOrEmpty(folio.getProductId()) && !Strings.isNullOrEmpty(descriptor.productId))
        {
        	// Folio already has a product ID. We will try and find its product info, so we can get its price.
            _pendingFolioUpdates.put(descriptor.productId, descriptor);
        }
        else
        {
            // Update the folio with the details from the server.
            if (folio.updateWith(_key, descriptor))
            {
                changed = true;
            }
        }                
 
        return changed;
    }
	
	// Tries to grab products from the purchases service.
	private List<Product> getProducts()
	{
		List<Product> products = null;
        try
        {
            if (_purchasingServiceFactory.getPurchasingService() != null )
            {
                // keySet() holds each product ID once, even when several folios share it.
                products = _purchasingServiceFactory.getPurchasingService().getProducts(new ArrayList<String>(_pendingFolioUpdates.keySet()));
            }
        }
        catch (InterruptedException e)
        {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }

        return products;
	}

    /**
     * Stamps the pending descriptors of entitled folios with their entitlement details, and clears the entitlement type
     * of the not entitled ones unless they are unsynced.
     */
	private void updatePendingFolioDescriptorsWithEntitlements()
	{
        // Starts as a copy of all pending descriptors. Entitled ones are removed, so what remains
        // is not entitled.
        Multimap<String, FolioDescriptor> notEntitleds = HashMultimap.create(_pendingFolioUpdates);
        List<Entitlement> entitlements = null;

        try
        {
            // If this fails, entitlements stays null and no descriptor is stamped or cleared.
            entitlements = _entitlementService.getEntitlements();        
        }
        catch (EntitlementException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "exception while trying to get entitlements.");
        }

        if (entitlements != null)
        {
            // Give the folio that is entitled an entitlement type.
            for (Entitlement entitlement : entitlements)
            {
                // we should be able to find these, as our dictionary contains keys of product IDs, but double check anyway.
                Collection<FolioDescriptor> fds = _pendingFolioUpdates.get(entitlement.productId);
                
                // A product ID with no pending descriptor yields an empty collection, so this loop
                // is skipped and the warning below is logged.
                for (FolioDescriptor fd : fds)
                {
                    // Stamp the folios that we have an entitlement for.
                    fd.entitlementType = Strings.nullToEmpty(entitlement.type);
                    fd.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                    fd.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                    
                    // Remove anything that we see.  If it is entitled, we don't want to include it.
                    notEntitleds.remove(entitlement.productId, fd);
                }

                // If we haven't gotten any matches at all, lets log a warning letting the user know that we have an entitlement, but no matching folio 
                // in our non-free list.
                if (fds.isEmpty())
                {
                    DpsLog.w(DpsLogCategory.ENTITLEMENT, "productID: [%s] is entitled, but unavailable in our non-free list.", entitlement.productId);                    
                }
                
            } // for each entitlements
            
            // Let's go back through our notEntitleds Folios, and make sure we are marked as requiring a purchase.
            for (final FolioDescriptor fd : notEntitleds.values()) 
            {
                final Folio folio = _libraryModel.getFolios().get(fd.id);
                // The check reads the folio's stored type, not the descriptor's. "UNSYNCED" folios
                // keep their descriptor value so they can be revalidated.
                if (!"UNSYNCED".equals(folio.getEntitlementType()))
    	        {
                	fd.entitlementType = ""; // explicitly mark them as failing entitlement to see they should be purchased.                
                }             
            }
        }
	}
	
    /**
     * Read the list of receipts from the store service.  For each receipt, attempt to validate it with our entitlement
     * service.  If that fails, update our folio list with the entitlement type of UNSYNCED.
     * 
     * @return Whether or not we modified the libraryModel subscription list.
     * @throws SQLException 
     */
	private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException
	{
        boolean changed = false;
        List<Receipt> receipts = null;
        // Subscriptions still left in this copy after all receipts are processed are removed. With
        // no receipts, every stored subscription is removed.
        Map<Subscription.SubscriptionHashKey, Subscription> pendingRemoveSubscriptions = _libraryModel.getSubscriptions().clone();
                        
        try
        {
            if (_purchasingServiceFactory.getPurchasingService() != null )
            {
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
            }
        }
        catch (InterruptedException e)
        {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
        }

        if (receipts != null)
        {
            for (Receipt receipt : receipts)
            {
            	// could be a magazine, or a subscription.  
            	if(receipt.type == Product.Type.SINGLE)
            	{
	                // Only the first descriptor for the product ID is given the receipt. Other
	                // folios sharing that ID are left unchanged.
	                FolioDescriptor fd = Iterables.getFirst( _pendingFolioUpdates.get(receipt.productId), null);
	                if (fd != null)
	                {                   
	                    final Folio folio = _libraryModel.getFolios().get(fd.id);
	                    String entitlementType = folio.getEntitlementType();
	                    
	                    // We have one of three states. 
	                    // 1.  we are not entitled
	                    // 2. we are entitled
	                    // 3. we have an unsynced folio
	                    
	                    // Only register the receipt if we are unsynced, or not entitled.
	                    if (Strings.isNullOrEmpty(entitlementType) || entitlementType.equals("UNSYNCED"))
	                    {
	                        // OK.  Lets try and register the receipt:
	                        try
	                        {
	                            // On success the descriptor becomes "receipt". INVALID_PURCHASE,
	                            // PUBLICATION_CONFIGURATION and NOT_FOUND leave it unchanged, and
	                            // any other failure marks it "UNSYNCED" for a retry on the next
	                            // sync.
	                            _entitlementService.registerReceipt(fd.id, receipt);
	                            fd.entitlementType = "receipt";
	                        }
	                        catch (Exception e)
	                        {
	                            if (e instanceof ViewerException && 
	                            		(((ViewerException)e).getErrorCode() ==  ViewerExceptionCode.INVALID_PURCHASE || 
	                            				((ViewerException)e).getErrorCode() ==  ViewerExceptionCode.PUBLICATION_CONFIGURATION ||
	                            				((ViewerException)e).getErrorCode() ==  ViewerExceptionCode.NOT_FOUND))
	                            {
	                                // Invalid receipt.
	                                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", fd.productId);
	                            }
	                            else
	                            {
	                                // Any other error we can mark as unsynced so we can revalidate.
	                                fd.entitlementType = "UNSYNCED";
	                                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", fd.productId);
	                            }
	                        }
	                    }
	                }
	                else
	                {
	                    // We should have been able to match receipt productIds with pending folio updates.
	                    DpsLog.w(DpsLogCategory.LIBRARY_UPDATE, "productID: [%s] has a receipt, but unavailable in our non-free list.", receipt.productId);
	                }
            	}
            	else if (receipt.type == Product.Type.SUBSCRIPTION)
            	{
            		// The hash key identifies the product and subscriber combination, and is used
            		// both for lookup and for the removal list.
            		Subscription potentialSubscription = _folioFactory.createSubscription(receipt);
            		// If a subscription existed for this product / subscriberID combination, we may need to update the expiration date.
            		if (!_libraryModel.getSubscriptions().containsKey(potentialSubscription.getHashKey()))
            		{
		            	try 
		            	{
							// The subscription is added to the model only if registration
							// succeeds. On failure it is logged and left out.
							_entitlementService.registerSubscriptionReceipt(receipt);						
							_libraryModel.addSubscriptions(_key, Arrays.asList(potentialSubscription));
							
							changed = true;
							
						} catch (Exception e) 
						{
                            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);							
						}
            		}
            		else
            		{
            			// We already have a subscription for this sub ID.
            			Subscription existingSub = _libraryModel.getSubscriptions().get(potentialSubscription.getHashKey());
            			
            			// Call update with and see if things changed.
            			changed |= existingSub.updateWith(_key, receipt);
            		}
            		
            		// Removed this subscription from our removal list.
            		pendingRemoveSubscriptions.remove(potentialSubscription.getHashKey());
            	}
            }
        }
        
        // If we have something left in the pending removal list at this point, it no longer exists.

		if (pendingRemoveSubscriptions.size() > 0) 
		{
			// The values are copied into a list before being handed to removeSubscriptions and
			// unpersisted.
			ArrayList<Subscription> removed = new ArrayList<Subscription>(
					pendingRemoveSubscriptions.values());
			_libraryModel.removeSubscriptions(_key, removed);

			// We should unpersist these subscriptions as we no longer need them.
			for (final Subscription sub : removed)
				sub.unpersist();
		}

        return changed;
	}

	/*
     * Takes a descriptor and applies it to its folio.  If the folio is not found, this method will return false.
     */
	private boolean applyDescriptorForFolio(FolioDescriptor descriptor)
    {
        Folio folio = _libraryModel.getFolios().get(descriptor.id);
        if (folio != null)
        {
            folio.updateWith(_key, descriptor);
            return true;
        }
        else
	    {
	        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "A pending update for folio with ID %s cannot complete because the folio cannot be found.", descriptor.id);
	    }

        return false;
    }
	
    /**
     * An expired ticket is checked first, even on an otherwise successful response. A 304 passes,
     * a success with null descriptors gives UNKNOWN_ERROR, and any other failure such as 500 gives
     * BAD_RESPONSE carrying 500.
     */
    private void checkResponse(final GetFoliosResponse response) throws DistributionException
    {
        if (response != null && response.ticketIsExpired)
        {
            throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
        }
        
        if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null))
        {
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
        }
        else if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != HttpURLConnection.HTTP_NOT_MODIFIED)
        {
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
        }
    }
    
    /**
     * The dialog is shown only when the library is empty or the ticket expired. Otherwise the
     * error is just logged here and rethrown by doWork.
     */
    private void handleException(final DistributionException e, final GetFoliosResponse response)
    {
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);
        
        if (_libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
        {
            final Activity currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity != null && (currentActivity instanceof LibraryActivity) && !((LibraryActivity)currentActivity).shouldDisableNativeAlert())
            {
                // Dialogs must be created and shown on the UI thread.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        String friendlyMessage = e.getUserFacingErrorMessage();

                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setMessage(friendlyMessage);
                        builder.setNegativeButton(R.string.AlertOkButton, null);

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }
            else
            {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }
 
    /**
     * Null and empty inputs both become "", so these descriptor fields are never null after this
     * call.
     */
    private void updatePrice(FolioDescriptor fd, String price, String priceAmountMicros, String priceCurrencyCode)
    {
        // These will be displayed on the folio.
        if (!Strings.isNullOrEmpty(price))
            fd.price = price;
        else
            fd.price = "";

        // Micro amount of the price, empty if not available
        if (!Strings.isNullOrEmpty(priceAmountMicros))
        {
            fd.priceAmountMicros = priceAmountMicros;
        }
        else
        {
            fd.priceAmountMicros = "";
        }

        // Currency code, e.g. USD
        if (!Strings.isNullOrEmpty(priceCurrencyCode))
        {
            fd.priceCurrencyCode = priceCurrencyCode;
        }
        else
        {
            fd.priceCurrencyCode = "";
        }
    }
    
    /**
     * Null and empty descriptions both become "".
     */
    private void updateStoreDescription(FolioDescriptor fd, String storeDescription)
    {
        // These will be displayed on the folio.
        if (!Strings.isNullOrEmpty(storeDescription))
            fd.storeDescription = storeDescription;
        else
            fd.storeDescription = "";
    }
}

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
import com.apple.fashion.entitlement.Entitlement;
import com.apple.fashion.entitlement.EntitlementService;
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
import com.google.common.collect.Lists;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 *
 * Operation to retrieve information about a specific folio. The information is retrieved from three different
 * sources: the general folio information from the distribution service, the entitlements from the entitlement
 * service, and prices and store descriptions from the purchasing service.
 *
 */
public class GetFolioInfo extends Operation<Void> {

    protected Folio _existingFolio = null;
    private final String _productId;
    private LibraryModel _libraryModel;
    @Inject SettingsService _settingsService;
    @Inject PersistenceManager _persistenceManager;
    @Inject PurchasingServiceFactory _purchasingServiceFactory;
    @Inject EntitlementService _entitlementService;
    @Inject RenditionUtils _renditionUtils;
    @Inject DistributionService _distributionService;
    @Inject FolioFactory _folioFactory;

    public GetFolioInfo(LibraryModel library, String productId) {
        super(true);
        _libraryModel = library;
        _isCancelable = true;
        _productId = productId;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_libraryModel);
    }

    public Folio getFolio() {
        return _existingFolio;
    }

    /*
     * Retrieve information about the folio from our three sources: the distribution service (through
     * distributionService.getFolio()), the purchasing service (receipts and products), and the entitlement service.
     *
     * The collected data is then used to update the existing folio, or to create a new folio in the library.
     */
    @Override
    public void doWork() throws Throwable {

        // A value already in _existingFolio skips the database lookup. It is protected, so a
        // subclass can set it beforehand.
        if (_existingFolio == null) {
            // We don't have a folio yet, so look it up in the database. If it isn't there either,
            // the folio has never been added to the library.
            try {
                // If several rows share the productId, only the first is used. A SQLException is
                // logged and not rethrown, which leaves _existingFolio null, so the folio is then
                // treated as new.
                List<Folio> dbFolios = Folio.getDao().queryForEq("productId", _productId);

                if (dbFolios != null && dbFolios.size() > 0) {
                    _existingFolio = dbFolios.get(0);
                }
                else {
                    _existingFolio = null;
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failure reading from Folio table");
            }
        }

        DistributionService.GetFoliosResponse foliosResponse = _distributionService.getFolio(_productId);

        try {
            // This check runs before any descriptor is read. It ends the operation on an expired
            // ticket, a null response, a successful code with null descriptors, or a code that is
            // neither successful nor 304.
            checkResponse(foliosResponse);
        } catch (DistributionException e) {
            handleException(e, foliosResponse);
            // The exception is rethrown after the optional dialog, so callers still see the
            // operation fail.
            throw e;
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1] GetfolioInfo: checkForInterruption()");
        checkForInterruption();

        // Filter out folios that don't match the dps compatible rendition, also removing _existingFolio from
        // library if the folio is null.
        FolioDescriptor folioDesc = null;
        // Only a successful response with descriptors is examined. Any other response that got
        // past checkResponse leaves folioDesc null.
        if (foliosResponse != null && foliosResponse.descriptors != null && HttpUtils.isHttpSuccessful(foliosResponse.responseCode)) {

            if (foliosResponse.descriptors.size() > 0) {
                folioDesc = _renditionUtils.filterFolioByRenditions(foliosResponse.descriptors).get(0);
            }

            // The server answered but no descriptor matches a usable rendition, so an existing
            // folio is removed from the library and storage and the method returns normally. With
            // no existing folio, execution instead reaches the IllegalArgumentException below.
            if (folioDesc == null && _existingFolio != null) {
                _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                _existingFolio.unpersist();
                return;
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] GetfolioInfo: checkForInterruption()");
        checkForInterruption();

        boolean updateComplete = false;

        // updateComplete stays false unless this block runs, so a descriptor with an empty
        // productId still updates or creates the folio but does not persist the library.
        if (folioDesc != null && !Strings.isNullOrEmpty(folioDesc.productId)) {
            // A folio that was not free before but is now reported as free gets its price cleared.
            if (_existingFolio != null && !_existingFolio.isFree() && folioDesc.isFree){
                folioDesc.price = "";
            }

            // Get subscription information again.
            Map<Subscription.SubscriptionHashKey, Subscription> actualLibSubscriptions = _libraryModel.getSubscriptions().clone();
            boolean subscriptionRefreshRequired = false;
            List<Receipt> allReceipts = null;

            try {
                if (_purchasingServiceFactory.getPurchasingService() != null) {
                    allReceipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
                }
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
            }

            // When there is no purchasing service or the receipt fetch was interrupted,
            // allReceipts is null. Subscriptions are then neither added nor pruned.
            if (allReceipts != null) {
                for (Receipt receipt : allReceipts) {
                    if (receipt.type == Product.Type.SINGLE) {
                        // This is a single Folio
                        if (receipt.productId.equals(folioDesc.productId)) {
                            // If the Folio has the UNSYNCED Entitlement Type or doesn't have a given entitlement type, we
                            // validate receipt. If it still errors, mark it as UNSYNCED, or keep as not entitled
                            // for invalid purchase exceptions.
                            String entitlementType = _existingFolio != null ? _existingFolio.getEntitlementType() : null;

                            // A receipt is registered only when the folio has no entitlement type
                            // or is "UNSYNCED", so folios already entitled another way are not
                            // re-registered.
                            if (Strings.isNullOrEmpty(entitlementType) || entitlementType.equals("UNSYNCED")) {
                                try {
                                    _entitlementService.registerReceipt(folioDesc.id, receipt);
                                    folioDesc.entitlementType = "receipt";
                                } catch (Exception e) {
                                    // Invalid receipts leave the folio not entitled
                                    if (e instanceof ViewerException &&
                                            (((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE ||
                                             ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION ||
                                             ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND
                                            )) {
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", folioDesc.productId);
                                    } else {
                                        // Errors other than the three listed codes mark the folio
                                        // "UNSYNCED", so a later run takes the registration branch
                                        // again.
                                        folioDesc.entitlementType = "UNSYNCED";
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", folioDesc.productId);
                                    }
                                }
                            }
                        }
                    } else if (receipt.type == Product.Type.SUBSCRIPTION) {
                        // Receipt is a subscription

                        Subscription potentialSubscription = _folioFactory.createSubscription(receipt);

                        // A subscription is added only if registerReceipt succeeds. On failure it
                        // is logged and skipped, but its key is still removed from
                        // actualLibSubscriptions below, so an existing entry is not pruned.
                        if (!_libraryModel.getSubscriptions().containsKey(potentialSubscription.getHashKey())) {
                            // If we don't have this subscription, register its receipt with the entitlement service.
                            try {
                                _entitlementService.registerSubscriptionReceipt(receipt);
                                _libraryModel.addSubscriptions(_key, Arrays.asList(potentialSubscription));
                                subscriptionRefreshRequired = true;
                            } catch (Exception e) {
                                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list",
                                        receipt.productId);
                            }
                        } else {
                            // Subscription exists in library. See if it needs to be updated
                            boolean somethingChanged =  _libraryModel.getSubscriptions().get(potentialSubscription.getHashKey()).updateWith(_key, receipt);
                            if (somethingChanged) {
                                subscriptionRefreshRequired = true;
                            }
                        }
                        // The subscription we're updating with is still valid, remove it from the actualLibSubscriptions
                        actualLibSubscriptions.remove(potentialSubscription.getHashKey());
                    }
                }

                // Remove any subscriptions that the market doesn't return
                if (actualLibSubscriptions.size() > 0) {
                    ArrayList<Subscription> toRemoveSubs = new ArrayList<Subscription>(actualLibSubscriptions.values());
                    _libraryModel.removeSubscriptions(_key, toRemoveSubs);

                    for (Subscription toRemoveSub : toRemoveSubs) {
                        toRemoveSub.unpersist();
                    }
                }

                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] GetFolioInfo: checkForInterruption()");
                checkForInterruption();
            }

            // Get entitlements for this folio.
            List<String> currentFolioProductIdList = Arrays.asList(folioDesc.productId);
            // This lookup runs after the receipt loop, so a non-null result overrides the
            // "receipt" or "UNSYNCED" type set above. A null result keeps what the loop set, and
            // an empty list clears it.
            List<Entitlement> entitlementList = _entitlementService.getEntitlements(currentFolioProductIdList);

            if (entitlementList != null) {
                Entitlement entitlement = entitlementList.size() > 0 ? entitlementList.get(0) : null;
                if (entitlement != null) {
                    folioDesc.entitlementType = Strings.nullToEmpty(entitlement.type);
                    folioDesc.subscriberId =  Strings.nullToEmpty(entitlement.subscriberId);
                    folioDesc.subscriberType =  Strings.nullToEmpty(entitlement.subscriberType);
                } else {
                    // The entitlement service doesn't know about it, so clear the entitlement type
                    folioDesc.entitlementType = "";
                }
            }

            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] GetFolioInfo: checkForInterruption()");
            checkForInterruption();

            // Get information from the purchasing service
            List<Product> infoList = getProductInfo(_productId);
            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] GetFolioInfo: checkForInterruption()");
            checkForInterruption();

            // A null list leaves price and description as they are. An empty list clears only the
            // price. More than one product is logged and changes nothing.
            if (infoList != null) {
                if (infoList.size() > 1) {
                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "More then one productInfo returned for a single productId");
                } else if (infoList.size() == 1) {
                    Product productInfo = infoList.get(0);
                    updatePrice(folioDesc, productInfo.price);
                    updateStoreDescription(folioDesc, productInfo.description);
                } else {
                    updatePrice(folioDesc, null);
                }
            }
            updateComplete = true;
        }

        // This is reached when the response had no descriptors or descriptors without a match and
        // no folio existed, or when the response was not successful.
        if (folioDesc == null) {
            throw new IllegalArgumentException("No folio found with the provided productId");
        }

        if (_existingFolio != null) {
            // A matching descriptor id updates the folio in place. A different id with the same
            // productId replaces the folio, but only when it is neither installed nor downloading;
            // otherwise the old folio is kept and the descriptor is dropped.
            if (_existingFolio.getId().equals(folioDesc.id)) {
                // update the folio info. Name, productId, etc.
                _existingFolio.updateWith(_key, folioDesc);
            } else if (!_existingFolio.isInstalled() && !_existingFolio.isDownloading()){
                // If the folio descriptor ID is different, yet we've already got a folio in the DB with the same
                // productId, remove the old folio from the database and replace it with the new folio.
                _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                _existingFolio.unpersist();

                // recreate existingFolio and add to library
                Folio newFolio = _folioFactory.createFolio(folioDesc);
                _libraryModel.addFolios(_key, Lists.newArrayList(newFolio));
                _existingFolio = newFolio;
            }
        } else {
            // New folio
            Folio newFolio = _folioFactory.createFolio(folioDesc);
            // A newly discovered folio is added to the library with persistence turned off.
            newFolio.setShouldPersist(_key, false);
            _libraryModel.addFolios(_key, Lists.newArrayList(newFolio));
            _existingFolio = newFolio;
        }

        // The library is persisted only after all three sources were consulted.
        if (updateComplete) {
            _libraryModel.persist();
        }
    }

    private List<Product> getProductInfo(String productId) {
        List<Product> results = null;

        try {
            if (_purchasingServiceFactory.getPurchasingService() != null) {
                List<String> idList = Lists.newArrayList(productId);
                results = _purchasingServiceFactory.getPurchasingService().getProducts(idList);
            }
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }

        return results;
    }

    /**
     * Check order matters: an expired ticket is reported even when descriptors are null. A 304 is
     * not treated as a bad response.
     */
    private void checkResponse(final DistributionService.GetFoliosResponse foliosResponse) throws DistributionException {
        if (foliosResponse != null && foliosResponse.ticketIsExpired) {
            throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
        } else if (foliosResponse == null || (HttpUtils.isHttpSuccessful(foliosResponse.responseCode) && foliosResponse.descriptors == null)) {
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
        } else if (!(HttpUtils.isHttpSuccessful(foliosResponse.responseCode) || foliosResponse.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)) {
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, foliosResponse.responseCode);
        }
    }

    private void handleException(final DistributionException e, DistributionService.GetFoliosResponse foliosResponse) {
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Unable to check response code after attempting to get folios from distribution server. Response: %s", foliosResponse);

        // If the user already has folios in their library, don't show them an error, unless the ticket is invalid.
        if (_libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {

            final Activity currentActivity = MainApplication.getCurrentActivity();
            // The dialog is shown only on a LibraryActivity that has not disabled native alerts.
            // In every other case the error is just logged.
            if (currentActivity != null && currentActivity instanceof LibraryActivity &&  !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
                // AlertDialog must be built and shown on the UI thread, while doWork may run on
                // another thread.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String errorMsg = e.getUserFacingErrorMessage();
                        AlertDialog.Builder alert = new AlertDialog.Builder(currentActivity);
                        alert.setMessage(errorMsg);
                        alert.setNegativeButton(R.string.titlePopupConfirm, null);
                        AlertDialog dialog = alert.create();
                        dialog.show();
                    }
                });
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }

    /**
     * A null or empty price becomes "", so the descriptor never carries a null price from here.
     */
    private void updatePrice(final FolioDescriptor descriptor, final String price) {
        if (!Strings.isNullOrEmpty(price)) {
            descriptor.price = price;
        } else {
            descriptor.price = "";
        }
    }

    /**
     * A null or empty description is stored as "", never null.
     */
    private void updateStoreDescription(final FolioDescriptor descriptor, final String description) {
        if (!Strings.isNullOrEmpty(description)) {
            descriptor.storeDescription = description;
        } else {
            descriptor.storeDescription = "";
        }
    }
}

/*
 * Buys a single folio through the store and records the entitlement. doWork logs a start event and
 * asks the purchasing service to buy the folio's product. On OK or ITEM_ALREADY_OWNED it registers
 * a receipt with the entitlement service, marks the folio entitled and persists it. Other outcomes
 * raise PurchasingException, some after a user alert. The injected services must be set before
 * doWork runs, and postConstruct makes the folio the operation's owner.
 */
package com.apple.fashion.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.apple.fashion.LibraryActivity;
import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.ViewerException;
import com.apple.fashion.analytics.PurchaseType;
import com.apple.fashion.analytics.TrackEventType;
import com.apple.fashion.analytics.TrackerService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.entitlement.EntitlementService;
import com.apple.fashion.library.operation.exceptions.PurchasingException;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.vo.FolioDescriptor;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.purchasing.PurchasingActivity;
import com.apple.fashion.purchasing.PurchasingService;
import com.apple.fashion.purchasing.PurchasingServiceFactory;
import com.apple.fashion.purchasing.Receipt;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

public class FolioPurchase extends Operation<Void>
{
        @Inject EntitlementService 			_entitlementService;

        @Inject TrackerService 				_trackerService;

        @Inject PurchasingServiceFactory	_purchasingServiceFactory;

        @Inject PersistenceManager 			_persistenceManager;

        /**
         * Activity passed to the store's purchase call and used to show alert dialogs on its UI
         * thread.
         */
        private PurchasingActivity 			_activity;

        private Folio 						_folio;

        protected FolioPurchase(final Folio folio, final PurchasingActivity activity)
        {
                super(true);

                // References
                _folio = folio;
                _activity = activity;
        }

        /*
         ***************************************************************************************************************
         * Overrides
         ***************************************************************************************************************
         */
        @Override
        public void postConstruct() {
                // The owner is set only after the base class's post-construction step has run.
                super.postConstruct();

                // Ownership Reference
                setOwner(_folio);
        }

        /*
         ***************************************************************************************************************
         * Implementation
         ***************************************************************************************************************
         */
        @Override
        protected void doWork() throws Throwable
        {
                // The product id is read once and used for tracking, the purchase request and
                // receipt matching.
                final String productId = _folio.getProductId();
                _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, productId, _folio.getId(), _folio.getIssueId(), _folio.getPrice(),
                                _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());
                // Validate Service
                if (_purchasingServiceFactory.getPurchasingService() == null) {
                        // Without a purchasing service nothing can be bought; the exception
                        // carries no message.
                        throw new PurchasingException(null);
                }

                // Purchase Product
                PurchasingService.PurchaseResponse response = _purchasingServiceFactory.getPurchasingService().purchase(_activity, productId, "");

                // Validate Response
                if (response == null) {
                        throw new PurchasingException(null);
                }

                // Verify Receipt
                else if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED || response.response == PurchasingService.Response.OK) {

                        // Only a fresh purchase logs a completion event; for an already-owned item
                        // the response has no receipt, so one is looked up from the store.
                        if (response.response == PurchasingService.Response.OK) {
                                _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE, productId, _folio.getId(), _folio.getIssueId(),
                                                _folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());
                        }

                        else if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
                                DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");
                                List<Receipt> receipts = null;
                                // An interrupted receipt lookup is logged and treated like an
                                // empty list, so it ends in the no-receipt alert below.
                                try {
                                        receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
                                } catch (InterruptedException e) {
                                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
                                }
                                if (receipts != null) {
                                        for (Receipt receipt : receipts) {
                                                // The first receipt whose product id matches is
                                                // taken and the rest are ignored.
                                                if (productId.equals(receipt.productId)) {
                                                        response.receipt = receipt;
                                                        DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", productId);
                                                        break;
                                                }
                                        }
                                }
                                // With no matching receipt the folio is not marked entitled; the
                                // user is alerted and the operation fails with the response code
                                // in its message.
                                if (response.receipt == null) {
                                        DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", productId);
                                        alert(MainApplication.getResourceString(R.string.purchase_no_item_for_incomplete_purchase));
                                        throw new PurchasingException("Response: " + response.response);
                                }
                        }

                        // On OK this registers the receipt returned by purchase; on
                        // ITEM_ALREADY_OWNED it registers the one found above.
                        try {
                                // Register the receipt with the EntitlementService to record the purchase.
                                _entitlementService.registerReceipt(_folio.getId(), response.receipt);
                                // Entitlement type "receipt" is stored only after registration
                                // succeeds.
                                setEntitled("receipt");
                        } catch (Exception e) {
                                // Distinguish the exception
                                if (e instanceof ViewerException) {
                                        ViewerException ve = (ViewerException) e;
                                        // Three error codes count as a refusal: the user is
                                        // alerted and the folio stays unentitled. Any other
                                        // ViewerException code, or any other exception, falls out
                                        // of the switch.
                                        switch (ve.getErrorCode()) {
                                                case INVALID_PURCHASE:
                                                case PUBLICATION_CONFIGURATION: {
                                                        DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", ve.getErrorCode());

                                                        alert(ve.getUserFacingErrorMessage());
                                                        throw new PurchasingException(null);
                                                }
                                                case NOT_FOUND: {
                                                        DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", ve.getErrorCode());

                                                        alert(MainApplication.getResourceString(R.string.item_not_found_in_catalog_alert_message));
                                                        throw new PurchasingException(null);
                                                }
                                        }
                                }

                                // Every other failure still marks the folio entitled, with type
                                // "UNSYNCED" instead of "receipt", and the operation completes
                                // without throwing.
                                setEntitled("UNSYNCED");
                                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation failed. Folio marked entitled anyway.");
                        }
                }

                // Handle Billing Unavailable
                else if (response.response == PurchasingService.Response.BILLING_UNAVAILABLE) {
                        // Billing unavailable is the one failing response that alerts the user
                        // before throwing.
                        alert(MainApplication.getResourceString(R.string.purchase_billing_unavailable));
                        throw new PurchasingException("Response: " + response.response);
                }

                // Handle All Other Responses
                else {
                        throw new PurchasingException("Response: " + response.response);
                }
        }

        /*
        ***************************************************************************************************************
        * Utility
        ***************************************************************************************************************
        */
        private void setEntitled(final String entitlementType)
        {
                // Writes the entitlement into the folio through a descriptor that holds only the
                // id and entitlement type.
                FolioDescriptor descriptor = new FolioDescriptor();
                descriptor.id = _folio.getId();
                descriptor.entitlementType = entitlementType;

                _folio.updateWith(_key, descriptor);

                // A persist failure is only logged, so the folio's in-memory entitlement stands
                // even if the database write fails.
                try {
                        _folio.persist();
                } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
                }
        }

        private void alert(final String message)
        {
                // Check for configuration
                Activity activity = MainApplication.getCurrentActivity();
                // Nothing is shown for a null message, or when the current activity is not a
                // LibraryActivity that allows native alerts; the callers throw afterwards either
                // way.
                if (message != null && activity instanceof LibraryActivity && !((LibraryActivity) activity).shouldDisableNativeAlert()) {
                        // Android views must be created on the main thread, so the dialog is
                        // posted through _activity's runOnUiThread rather than built on the
                        // calling thread.
                        _activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                        new AlertDialog.Builder(_activity).setMessage(message).setPositiveButton(R.string.ok, null).show();
                                }
                        });
                }
        }
}

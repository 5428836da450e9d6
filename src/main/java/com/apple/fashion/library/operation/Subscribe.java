/*
 * Turns the result of a subscription purchase dialog into a stored Subscription in the
 * LibraryModel. The constructor only keeps the model, product id and response, and postConstruct
 * makes the model the owner. doWork checks the response, builds a Subscription from its receipt
 * through the injected FolioFactory, and then either adds it as new or updates the matching one. A
 * new receipt is first registered through the injected EntitlementService, and failures there
 * become PurchasingException values that carry an alert string id where one applies.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.R;
import com.apple.fashion.ViewerException;
import com.apple.fashion.ViewerExceptionCode;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.entitlement.EntitlementService;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.operation.exceptions.PurchasingException;
import com.apple.fashion.model.FolioFactory;
import com.apple.fashion.model.Subscription;
import com.apple.fashion.purchasing.PurchasingService;
import com.apple.fashion.purchasing.Receipt;

import java.util.Arrays;

import javax.inject.Inject;

/**
 * This operation handles local persistence of Subscriptions.
 *
 * After responding to a successful subscription purchase dialog from the platform, this is the operation used to register the
 * Subscription receipt and locally "save" the Subscription.
 *
 */
public class Subscribe extends Operation<Void>
{
	/**
	 * Only used for a subscription the library does not hold yet, to register its receipt.
	 */
	@Inject
	EntitlementService _entitlementService;

	/**
	 * Constructor
	 *
	 * @param model         The LibraryModel that owns the Subscribed product, and thus this operation.
	 * @param productId     The productId of the Subscription product to persist
	 * @param response      The response from the purchase dialog, including the receipt and purchase details
	 */
	protected Subscribe(LibraryModel model, String productId, PurchasingService.PurchaseResponse response)
	{
		super(true);
		_libraryModel = model;
		_response = response;
		_productId = productId;
	}

	@Override
	public void postConstruct ()
	{
		super.postConstruct();
		// Ownership goes to the library model passed to the constructor.
		setOwner(_libraryModel);
	}

	@Override
	protected void doWork() throws Throwable
	{
		// A missing response is a failure, not a silent no-op.
		if (_response == null)
		{
			throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
		}
		if (_response.response == PurchasingService.Response.OK)
		{
			DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");

			// Only the OK case needs a receipt, and without one no Subscription can be built, so
			// the operation fails before touching the library.
			if(_response.receipt == null)
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
				throw new PurchasingException("No receipt found");
			}

			Subscription subscription = _folioFactory.createSubscription(_response.receipt);

			// Subscriptions are matched by hash key. Registration runs before adding and
			// persisting, so a registration failure throws and leaves the library unchanged. For a
			// known key, the subscription is persisted only if updateWith reports a change.
			if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey()))
			{
				//send receipt to server
				registerSubscriptionReceipt(_response.receipt);

				//addSubscriptionToLibrary
				_libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
				//save subscription
				subscription.persist();
			}
			else if (_libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, _response.receipt))
			{
				//existing subscription was updated. save.
				subscription.persist();
			}

		} else if (_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
		{
			// Known non-OK responses are only logged and doWork returns normally, so the operation
			// does not fail for them.
			DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
		} else if (_response.response == PurchasingService.Response.ITEM_UNAVAILABLE)
		{
			DpsLog.e(DpsLogCategory.PURCHASING,
					 "[%s] SKU does not exist.",
					 _productId);
		} else if (_response.response == PurchasingService.Response.ERROR)
		{
			DpsLog.w(DpsLogCategory.PURCHASING,
					 "Subscription dialog cancelled or failed.");
		} else
		{
			// Any other response value is unexpected and fails the operation.
			DpsLog.e(DpsLogCategory.PURCHASING,
					 "Unhandled response: %s",
					 _response.response);
			throw new PurchasingException("Reponse: " + _response.toString());
		}
	}

	private void registerSubscriptionReceipt(Receipt receipt) throws PurchasingException
	{
		try
		{
			_entitlementService.registerSubscriptionReceipt(receipt);
		}
		catch (Exception e)
		{
			// These two codes pass a null log message, which PurchasingException replaces with its
			// default text, plus a string resource id for the alert dialog.
			if(e instanceof ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE)
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported INVALID_PURCHASE.");

				throw new PurchasingException(null, R.string.failure_reason_invalid_purchase);
			}
			else if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION)
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");

				throw new PurchasingException(null, R.string.failure_reason_publication_configuration);
			}
			else if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)
			{
				// NOT_FOUND gets only a message, so its alert id stays 0, as with the one-argument
				// constructor.
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");

				throw new PurchasingException("Account ID not found");
			}

			// Any other exception, ViewerException or not, ends here. The original is logged but
			// not attached as the cause.
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation failed.");
			throw new PurchasingException("Subscription receipt validation failed.");
		}
	}


	/**
	 * Set once in the constructor. _response may be null, which doWork rejects.
	 */
	private LibraryModel _libraryModel;
	private PurchasingService.PurchaseResponse _response;
	private String _productId;

	@Inject
	FolioFactory _folioFactory;
}

/*
 * Records a purchase receipt with the entitlement service, then marks the folio's entitlement type
 * and saves the folio. Subscription receipts are registered on their own, and any other receipt is
 * registered against this folio's id.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.entitlement.EntitlementService;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.vo.FolioDescriptor;
import com.apple.fashion.purchasing.Product;
import com.apple.fashion.purchasing.Receipt;

import java.sql.SQLException;

import javax.inject.Inject;

public class RegisterReceipt extends Operation<Void>
{
    private Folio _folio;
    private Receipt _receipt;

    @Inject EntitlementService _entitlementService;

    protected RegisterReceipt(Folio folio, Receipt receipt)
    {
        super(true);
        _folio = folio;
        _receipt = receipt;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable
    {
        // An exception from the entitlement service leaves doWork before the folio is touched.
        if (_receipt.type == Product.Type.SUBSCRIPTION)
        {
            _entitlementService.registerSubscriptionReceipt(_receipt);
        }
        else
        {
            _entitlementService.registerReceipt(_folio.getId(), _receipt);
        }

        FolioDescriptor update = new FolioDescriptor();
        update.id = _folio.getId();
        // Only the id and entitlementType are set, e.g. a SUBSCRIPTION receipt yields
        // "subscription" and any other type yields "receipt".
        update.entitlementType = _receipt.type == Product.Type.SUBSCRIPTION ? "subscription" : "receipt";
        _folio.updateWith(_key, update);

        try
        {
            // A database error here is logged and swallowed, so the operation does not fail even
            // though the receipt was already registered.
            _folio.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
        }
    }


}

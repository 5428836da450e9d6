/*
 * Converts between a purchase kind's analytics value, returned by toString, and the notation
 * stored as a folio's entitlement type. The notation lookups go from notation to constant, and
 * fromString goes from analytics value to constant.
 */
package com.apple.fashion.analytics;

import com.apple.fashion.model.Folio;

/**
 * Track Event Entitlement Type attribute possible values
 */

public enum PurchaseType
{
    SINGLE("single", "receipt" ),
    SUBSCRIPTION("subscription", "subscription"),
    FREE("free", "free"),
    EXTERNAL("external", "integrator"),
    PROMOTION("promotion", "promotion"),
    OTHER("other", "other"),
    UNKNOWN(null, null);

    String _purchaseType;
    String _viewerPurchaseTypeNotation;

    PurchaseType(String purchaseType, String viewerPurchaseTypeNotation)
    {
        _purchaseType = purchaseType;
        _viewerPurchaseTypeNotation = viewerPurchaseTypeNotation;

    }

    @Override
    public String toString()
    {
        return _purchaseType;
    }

    public String getViewerPurchaseTypeNotation()
    {
        return _viewerPurchaseTypeNotation;
    }

    public static PurchaseType calculateDownloadEntitlementType(Folio folio)
    {
        // A free folio gives FREE whatever its entitlement type; otherwise "receipt" maps to
        // SINGLE.
        return folio.isFree() ? FREE : getPurchaseType(folio.getEntitlementType() );
    }

    public static PurchaseType getPurchaseType(String notation)
    {
        // UNKNOWN is skipped because its notation is null and calling equals on it would throw; a
        // null or unmatched notation falls through to UNKNOWN.
        for (PurchaseType type : values())
            if ( type != UNKNOWN && type._viewerPurchaseTypeNotation.equals(notation))
                return type;

        return UNKNOWN;
    }

    public static PurchaseType fromString(String text)
    {
        if ( text != null) {
            text = text.trim();

            for (PurchaseType purchaseType : values())
                if (text.equalsIgnoreCase(purchaseType.toString()))
                    return purchaseType;
        }

        return null;
    }

}

package com.apple.fashion.distribution;

import com.apple.fashion.model.vo.FolioDescriptor;

/**
 * The fulfillment server's grant of one folio download: the folio as the server describes it, and
 * the nonce to send back once the download is complete. DistributionService only builds one when
 * both are present.
 */
public class EntitlementVerificationResponse
{
    public FolioDescriptor folioDescriptor = null;
    public String downloadCompleteNonce = null;
}

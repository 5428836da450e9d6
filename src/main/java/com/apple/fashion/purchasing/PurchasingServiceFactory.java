/*
 * Picks and caches the in-app purchasing backend for the configured marketplace. The first
 * successful call to getPurchasingService reads the marketplace from SettingsService and builds a
 * Google or Amazon implementation, and later calls return that same instance. The injected fields
 * must be set before that call.
 */
package com.apple.fashion.purchasing;

import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.library.model.Marketplace;
import com.apple.fashion.logging.LoggingService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PurchasingServiceFactory
{
    @Inject LoggingService _loggingService;
    @Inject SettingsService _settingsService;

    private PurchasingService enabledPurchasingService = null;

    @Inject
    public PurchasingServiceFactory() {

    }

    public synchronized PurchasingService getPurchasingService()
    {
        // Lazy creation is synchronized so concurrent callers share one instance. For any
        // marketplace other than Google or Amazon, such as Samsung, the field stays null, null is
        // returned and the check runs again on each call.
        if(this.enabledPurchasingService == null)
        {
            if(_settingsService.getMarketplace() == Marketplace.GOOGLE) {
                DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");

                this.enabledPurchasingService = new GooglePurchasingService(_loggingService);
            } else if(_settingsService.getMarketplace() == Marketplace.AMAZON) {
                DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");

                this.enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
            }
        }

        return this.enabledPurchasingService;
    }
}

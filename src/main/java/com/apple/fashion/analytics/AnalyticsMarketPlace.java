/*
 * Converts the store an app came from into the channel label used by analytics, working either
 * from the installer package name or from the library Marketplace value; toString gives the label.
 */
package com.apple.fashion.analytics;

import com.apple.fashion.library.model.Marketplace;
import com.google.common.base.Strings;

public enum AnalyticsMarketPlace
{
	AMAZON_STORE("amazonStore"),
	ANDROID_STORE("androidStore"),
	SAMSUNG_STORE("samsungStore"),
	OTHER_STORE("otherStore"),
    NONE("");
	
	String _marketPlace;
	
	AnalyticsMarketPlace(String marketPlace)
	{
		this._marketPlace = marketPlace;
	}
	
	
    @Override
	public String toString()
	{
		return _marketPlace;
	}

	/**
	 * Tests by prefix, so "com.android.vending.x" still gives ANDROID_STORE; null or empty input
	 * gives NONE, and any other non-empty name falls through to OTHER_STORE.
	 */
	public static AnalyticsMarketPlace getDistributionChannel(String installerPackageName)
	{
		AnalyticsMarketPlace distributionChannel = NONE;

		if (!Strings.isNullOrEmpty(installerPackageName))
		{
			if (installerPackageName.startsWith("com.android.vending"))
			{
				distributionChannel = ANDROID_STORE;
			}
			else if (installerPackageName.startsWith("com.amazon.venezia"))
			{
				distributionChannel = AMAZON_STORE;
			}
			else if (installerPackageName.startsWith("com.sec.android.app.samsungapps"))
			{
				distributionChannel = SAMSUNG_STORE;
			}
			else
			{
				distributionChannel = OTHER_STORE;
			}
		}

		return distributionChannel;
	}

	/**
	 * Unlike getDistributionChannel, this never returns OTHER_STORE: null or any value other than
	 * the three compared with == gives NONE.
	 */
	public static AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace marketplace)
	{
		AnalyticsMarketPlace analyticsMarketPlace = NONE;

		if (marketplace == Marketplace.GOOGLE)
		{
			analyticsMarketPlace = ANDROID_STORE;
		}
		else if (marketplace == Marketplace.AMAZON)
		{
			analyticsMarketPlace = AMAZON_STORE;
		}
		else if (marketplace == Marketplace.SAMSUNG)
		{
			analyticsMarketPlace = SAMSUNG_STORE;
		}

		return analyticsMarketPlace;
	}
}

package com.apple.fashion.analytics;

import com.apple.fashion.MainApplication;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.SupportedOrientations;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Static helpers that turn TrackEvent fields into analytics strings and values.
 */
public class AnalyticsEventHelper {
	
	/**
	 *  Generates the products string.
	 *  
	 *  - If the event TrackEventType.FOLIO_PURCHASE_START OR TrackEventType.FOLIO_PURCHASE_COMPLETE exists then:
	 *     "[purchaseType];[productId]" is exported into the string, followed by ";[units];[price]" for completed purchases.
	 *     
	 *  - The [marketplace] is appended to the product id (as a suffix) when it is known.
	 *  
	 *  - An example of this string given the purchase of folio abcid123 consisting of quantity: 1 and price: 10.56: 
	 *      "single;abcid123.androidStore;1;10.56"
	 */
	 public static String getProductsString(TrackEvent trackEvent)
	 {
			
		 String productsString = null;
		 
		 // {[purchaseType];[productId].[marketplace];[units];[price]}
		 if (trackEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START) || trackEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE))
		 {	
			 // Locale.US keeps the output independent of the device locale. A null purchaseType or
			 // productId prints as "null".
			 productsString = String.format(Locale.US, "%s;%s", trackEvent.purchaseType, trackEvent.productId);
			 
			 // NONE has an empty label, so it adds no suffix.
			 if(trackEvent.marketplace != null && !Strings.isNullOrEmpty(trackEvent.marketplace.toString()))
			 {
				 productsString = String.format(Locale.US, "%s.%s", productsString, trackEvent.marketplace.toString()); // The marketplace/distribution channel is appended to the product id.
			 }
			 
			 if (trackEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE))
			 {
				 // A null price becomes empty, e.g. "single;abc;1;".
				 productsString = String.format(Locale.US, "%s;%d;%s", productsString, trackEvent.units, Strings.nullToEmpty(trackEvent.price));
			 }
		 }
		 
		 // Null when neither purchase event type is present.
		 return productsString;
	 } 
	
	 //Returns a string of the price based on  {microsPrice/1000000}
	/**
	 * Given a price in micros, derive the price from it.
	 * 
	 * @return String representation  of the price.
	 */
	public static String getPriceFromPriceAmountMicros(final String micros)
	{
		// Throws on null or non-numeric input. For example, "10560000" gives 10.56 and "1990000"
		// gives "1.99". At most six decimals are kept, trailing zeros are dropped, and the decimal
		// separator follows the default locale.
		double priceAmountMicros = Double.parseDouble(micros);
		priceAmountMicros = priceAmountMicros / 1000000;

		DecimalFormat formatter = new DecimalFormat("#.######");
		return formatter.format(priceAmountMicros);
	}
	
	private static Locale getLocaleOfFormattedPrice(final String formattedPrice)
	{
		Locale locale = MainApplication.getAppContext().getResources().getConfiguration().locale; // Fall back to default locale
		
		if (formattedPrice != null)
		{
			// The character class also strips '+'. An all-numeric price leaves an empty symbol,
			// which matches no locale.
			String priceCurrencySymbol = formattedPrice.replaceAll("[0-9.,\\s+]", "");  // Remove all numbers/punctuation/spaces to extract the currency symbol.
			boolean isLocaleDetected = false;
	
			locale_loop:
			for (Locale availableLocale : NumberFormat.getAvailableLocales()) 
			{
				// The first locale in getAvailableLocales order wins. A symbol shared by several
				// currencies resolves to whichever locale comes first. Both the localized symbol
				// and the default-locale symbol are compared.
				if(NumberFormat.getCurrencyInstance(availableLocale).getCurrency().getSymbol(availableLocale).equals(priceCurrencySymbol) ||
						NumberFormat.getCurrencyInstance(availableLocale).getCurrency().getSymbol().equals(priceCurrencySymbol))
				{
					locale = availableLocale;
					isLocaleDetected = true;
					break locale_loop;
				}
			}
			
			if(!isLocaleDetected)
			{
				DpsLog.e(DpsLogCategory.ANALYTICS, "Could not detect locale of formatted price: %s; The following fallback locale will be used: %s.", formattedPrice, locale.toString());
			}
		}
		
		return locale;
	}
	
	/**
	 * The formatted price contains the price of the item, including its currency sign,
	 * formatted according to the locale of the store client.
	 * 
	 * [[ Use NumberFormat.getCurrency(Locale l).getCurrencyCode() to obtain the 
	 * 	  currency code. The formatted price does not contain the currency code.]]
	 * 
	 * @return the currency code as defined by ISO 4217.
	 */
	public static String getCurrencyCodeFromFormattedPrice(final String formattedPrice)
	{
		Locale locale = getLocaleOfFormattedPrice(formattedPrice);
		return NumberFormat.getCurrencyInstance(locale).getCurrency().getCurrencyCode();
	}

	/**
	 * Given a formatted price Symbol, warning: it will not take into acccount price with comma format: 100,000.00 (it only currently handle ##.## format)
	 * 
	 * Will return the part of formatted price excluding the currency symbol.
	 */
	public static String getPriceFromFormattedPrice(final String formattedPrice)
	{
		String modifiedPrice = null;
		if(formattedPrice != null)
		{
			modifiedPrice = formattedPrice.trim();

			// Everything except digits, '.', ',', whitespace and '+' is taken as the symbol.
			final String priceCurrencySymbol = modifiedPrice.replaceAll("[0-9.,\\s+]", "");
			
			// First check if currency symbol occurs at beginning of string
			final int symbolStartIndex = modifiedPrice.indexOf(priceCurrencySymbol);

			// An empty symbol gives indexOf 0, so the whole string is kept. For example, "$1.99"
			// gives "1.99", and "1,99 €" is cut before the symbol to "1,99", then becomes "1.99".
			if(symbolStartIndex == 0) // Currency symbol occurs at beginning of string.
			{
				modifiedPrice = modifiedPrice.substring(priceCurrencySymbol.length(), modifiedPrice.length()).trim(); // [formattedPrice] - [currencySymbolSubstring.length()]
			}
			else // Exclude just the currency symbol using the start index (at end of string)
			{ 
				modifiedPrice = modifiedPrice.substring(0, symbolStartIndex).trim();
			}
			
			// In case a comma is used in place of a decimal point.
			modifiedPrice = modifiedPrice.replaceAll(",", ".");
		}
		
		return modifiedPrice;
	}
	

	/**
	 * Locks orientation to the folio's single supported axis and keeps the flipped state. Other
	 * support values pass the orientation through unchanged. orientation must be non-null in the
	 * locked cases.
	 */
	public static AnalyticsOrientation getOrientationForFolio(SupportedOrientations supportedOrientations, AnalyticsOrientation orientation)
	{
		AnalyticsOrientation outputOrientation = orientation;
		if(supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY)
		{
			outputOrientation = orientation.isFlipped() ? AnalyticsOrientation.LANDSCAPE_FLIPPED : AnalyticsOrientation.LANDSCAPE;
		}
		else if(supportedOrientations == SupportedOrientations.PORTRAIT_ONLY)
		{
			outputOrientation = orientation.isFlipped() ? AnalyticsOrientation.PORTRAIT_FLIPPED : AnalyticsOrientation.PORTRAIT;
		}

		return outputOrientation;
	}

	/**
	 * Updates network status and orientation for a previously cached event.
	 */
	public static void updateNetworkAndOrientationForCachedEvent(TrackEvent cachedEvent, TrackEvent updatedEvent)
	{
		cachedEvent.networkStatus = updatedEvent.networkStatus;

		// Only the first event type decides, so eventTypes must be non-empty.
		if(TrackEventType.isFolioRelatedEvent(cachedEvent.eventTypes.get(0)))
		{
			// Update orientation for the folio if this view can be viewed in either landscape or portrait, but not both.
			cachedEvent.orientation = AnalyticsEventHelper.getOrientationForFolio(cachedEvent.folioSupportedOrientations, updatedEvent.orientation);
		}
		else
		{
			cachedEvent.orientation = updatedEvent.orientation;
		}
	}

	/**
	 * Generate the formatted string for Omniture Page Name.
	 * Page name will be:
	 *
	 * (1) "[Name] | [FolioName]";
	 * (2.1) "[Name] | [FolioName] | [StackTitle]"; or
	 * (2.2) "[Name] | [FolioName] | [StackId]" (if StackTitle is empty)
	 */
	public static String getOmniturePageName(TrackEvent trackEvent)
	{
		String omniturePageName = trackEvent.getName();

		if(!Strings.isNullOrEmpty(trackEvent.folioName))
		{
			omniturePageName += " | " + trackEvent.folioName;

			if(!Strings.isNullOrEmpty(trackEvent.stackTitle))
			{
				omniturePageName += " | " + trackEvent.stackTitle;
			}
			else if(!Strings.isNullOrEmpty(trackEvent.stackId))
			{
				omniturePageName += " | " + trackEvent.stackId;
			}
		}

		return omniturePageName;
	}

	/**
	 * Generate the formatted string for Event Context.
	 * General will be:
	 *
	 * [EventNameLength] (1) "[FolioNameLength] ..."; (2.1) "[FolioNameLength] [StackLength] ..."; or (2.2) "[FolioNameLength] [IdLength] ..."; (3) "[ScreenIndexLength] ...";
	 *
	 * [Examples]
	 * General: "[UserStateName] | [FolioName] | [StackThumbTitle] | [ScreenIndexLength]"
	 * CCR: "[UserStateName] | [FolioName] | [StackThumbTitle]"
	 * MAGAZINE: "[UserStateName] | [FolioName] | [StackThumbTitle] | [SceneIndexOfVideoOverlay]"
	 *
	 * Consideration of byte count when inserting Name
	 */
	public static String getEventContext(TrackEvent trackEvent)
	{
		String eventContext = null;
		// Only the first event type is used. A null or empty short name makes the whole context
		// null.
		String logEventName = trackEvent.eventTypes.get(0).getShortEventName();
		if(logEventName != null && logEventName.length() > 0)
		{
			boolean appendDetails;

			// Limits are UTF-8 byte counts, not characters: 10 for the name, 27 for the folio, 25
			// for stack and overlay, 3 for the screen.
			eventContext = trim(logEventName, 10);

			if(!Strings.isNullOrEmpty(trackEvent.folioName)) // Avoid appending subsequent product details if folio name is missing.
			{
				appendDetails = true;
				eventContext += " | " + trim(trackEvent.folioName, 27);

				if(!Strings.isNullOrEmpty(trackEvent.stackTitle))
				{
					eventContext += " | " + trim(trackEvent.stackTitle, 25);
				}
				else if(!Strings.isNullOrEmpty(trackEvent.stackId))
				{
					eventContext += " | " + trim(trackEvent.stackId, 25);
				}
				else
				{
					appendDetails = false;
				}
			}
			else
			{
				appendDetails = false;
			}

			// Screen id and overlay are appended only when the folio name and either a stack title
			// or a stack id are present.
			if(appendDetails)
			{
				if(!Strings.isNullOrEmpty(trackEvent.screenId))
				{
					eventContext += " | " + trim(trackEvent.screenId, 3);
				}

				if(!Strings.isNullOrEmpty(trackEvent.overlayName))
				{
					eventContext += " | " + trim(trackEvent.overlayName, 25);
				}
			}
		}

		return eventContext;
	}

	/**
	 * Given a resource, trim the string by byte count.
	 */
	private static String trim(String str, int byteLength)
	{
		// Cuts at a UTF-8 character boundary so no character is split. For example, "日本語" is 9
		// bytes; with a limit of 7, k reaches 3 and 6, then 9, so the result is "日本".
		try
		{
			byte[] data = str.getBytes("UTF-8");
			if(data.length > byteLength)
			{
				int k = 0;
				int length = 0;
				do
				{
					// Because data.length > byteLength, data[k] is read only while k <=
					// byteLength, which stays in bounds.
					if((data[k] & 0x80) == 0)			// 0xxxxxxx
					{
						++k;
					}
					else if((data[k] & 0xE0) == 0xC0)	// 110xxxxx
					{
						k += 2;
					}
					else if((data[k] & 0xF0) == 0xE0)	// 1110xxxx
					{
						k += 3;
					}
					else								// 11110xxx
					{
						k += 4;
					}

					if(k <= byteLength)
					{
						++length;
					}

				}while(k <= byteLength);

				str = str.substring(0, str.offsetByCodePoints(0, length));
			}
		}
		catch(UnsupportedEncodingException e)
		{
			// Every Java platform supports UTF-8, so this branch is not reached in practice.
			str = "";
		}

		return str;
	}

	// ids of the event types whose data is persisted
	public static boolean isPersistedData(int eventType)
	{
		return (eventType == 2 || eventType == 30
				|| eventType == 18 || eventType == 3
				|| eventType == 33 || eventType == 42
				|| eventType == 25);
	}
}

/*
 * Serializable value object for a whole folio: identity, format and viewer versions, orientation
 * and size, dates, store and pricing text, and its article and section descriptors. Most fields
 * start null so that unset values stay distinguishable. The exceptions are the two descriptor
 * lists, which start empty, and updateOnly, a primitive that starts false.
 */
package com.apple.fashion.model.vo;

import com.apple.fashion.foliomodel.SupportedOrientations;
import com.apple.fashion.foliomodel.TargetDimension;
import com.apple.fashion.model.DistributionState;
import com.apple.fashion.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FolioDescriptor implements Serializable {

	public Long downloadSize;
    /**
     * This is a primitive, so it can never be null and defaults to false, unlike the boxed flags
     * below.
     */
    public boolean updateOnly = false;

	public String id = null;
	public Version formatVersion = null;
	public Version targetViewerVersion = null;
	public SupportedOrientations orientation = null;
	public Boolean isRightBinding = null;
	public TargetDimension targetDimensions = null;
	public Date date = null;

	//Last updated
	public Date lastUpdated = null;

	public File root = null;

	/**
	 * Both lists start empty, so callers can add to them without a null check, and a folio with no
	 * articles or sections has an empty list rather than null.
	 */
	public List<ArticleDescriptor> articleDescriptors = new ArrayList<>();
	public List<SectionDescriptor> sectionDescriptors = new ArrayList<>();

	public String magazineTitle = null;
	public String folioNumber = null;
	public String description = null;
	public String storeDescription = null;
	public String issueTitle = null;
	public String subpath = null;
	public String filter = null;
	public Date coverDate = null;
	public String productId = null;
	public Boolean isFree = null;
	public Integer serverVersion = null;
	public Boolean hasSections = null;
	public DistributionState distributionState = null;
	public Integer landscapePreviewVersion = null;
	public Integer portraitPreviewVersion = null;
	public String issueId = null;
	public String price = null;
	/**
	 * The price amount is kept as a String, not a number, so any parsing is left to the reader.
	 */
	public String priceAmountMicros = null;
	public String priceCurrencyCode = null;
	public String entitlementType = null;
	public String subscriberId = null;
	public String subscriberType = null;
}

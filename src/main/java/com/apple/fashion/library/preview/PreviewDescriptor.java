/*
 * Builds the key for one requested preview: a folio, an orientation and pixel dimensions whose
 * height is derived from the requested width. Caches and loaders compare descriptors through
 * equals and hashCode, and read the public fields directly to get the size to fetch or to match.
 */
package com.apple.fashion.library.preview;

import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.TargetDimension;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Orientation;

/**
 * Immutable class that describes a requested folio preview and serves as a cache key.
 */
public class PreviewDescriptor {
	
	public final Folio folio;
	public final Orientation orientation;
	public final Dimension dimensions;
	
	public PreviewDescriptor(Folio folio, Orientation orientation, int width) {
		this.folio = folio;
		this.orientation = orientation;
		
		if (width > 0) {
			TargetDimension targetDimensions = folio.getTargetDimensions();
			
			if (targetDimensions != null) {
				// Height scales the folio's wide dimension by width over its narrow dimension;
				// with narrow 768, wide 1024 and width 384, the ratio is 2.0 and the height is
				// 512.
				double tgtOrientationRatio = targetDimensions.narrowDimension / (double)width;
				int targetHeight = (int)(targetDimensions.wideDimension / tgtOrientationRatio);
				
				this.dimensions = new Dimension(width,  targetHeight);
			} else {
				// Without target dimensions, assume a 16:9 aspect ratio.
				this.dimensions = new Dimension(width, (int)(width * 1.777));
			}
		
		} else {
			// Any width at or below zero ends here, so every constructed descriptor has a positive
			// width.
			throw new IllegalArgumentException("Preview requested for " + folio + " with 0 width.");
		}
	}
	
	// Overrides
	
	@Override
	public boolean equals(Object other) {
		boolean equal = false;
		if (other != null) {
			if (other == this) {
				equal = true;
			} else if (other instanceof PreviewDescriptor) {
				PreviewDescriptor o = (PreviewDescriptor)other;
				equal = o.folio.equals(folio) && o.orientation.equals(orientation) && o.dimensions.width == dimensions.width;
			}
		}
		return equal;
	}
	
	@Override
	public int hashCode() {
		// Addition binds tighter than shift, so this is ((folio hash << 2) + orientation hash) <<
		// 2, plus the dimensions hash.
		return ((folio.hashCode() << 2) + orientation.hashCode() << 2) + dimensions.hashCode();
	}
	
	@Override
	public String toString() {
		return folio.getMagazineTitle() + ", " + orientation.toString() + ", " + dimensions.toString();
	}
}

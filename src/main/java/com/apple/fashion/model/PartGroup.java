package com.apple.fashion.model;

import com.apple.fashion.signal.collection.SignalingMap;

/**
 * Content that holds folio parts (a Section, or a whole Folio), keyed by part id.
 */
public interface PartGroup<T> extends Content<T> {
   /**
    * The live map of the group's parts; listeners can follow its add and remove signals.
    */
   SignalingMap<String, FolioPart<?>> getPartsMap();
}

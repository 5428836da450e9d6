/*
 * Holds the settings of an advertising slot overlay: provider and slot names, targeting keywords,
 * blocking keywords and key-value pairs.
 */
package com.apple.fashion.foliomodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay
{
    public String provider;
    public String slotName;
    public Set<String> keywords;
    public Set<String> blockingKeywords;
    public Map<String, String> keyValues;

    public AdOverlay(String id)
    {
        super(id);

        // Strings start empty and collections start empty but non-null, so readers can iterate
        // without null checks; the linked types keep insertion order.
        provider = "";
        slotName = "";
        keywords = new LinkedHashSet<String>();
        blockingKeywords = new LinkedHashSet<String>();
        keyValues = new LinkedHashMap<String, String>();
    }
}

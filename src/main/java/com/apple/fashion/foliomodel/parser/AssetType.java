/*
 * Names the three kinds of asset content, keyed by the strings "raster", "pdf" and "web".
 */
package com.apple.fashion.foliomodel.parser;

enum AssetType {
    RASTER("raster"),
    PDF("pdf"),
    HTML("web");

    private String _name;

    AssetType(String name) {
        _name = name;
    }

    public String toString() {
        return _name;
    }

    /**
     * Compares without regard to case, so "WEB" yields HTML; unmatched names throw
     * IllegalArgumentException, and a null name throws NullPointerException from equalsIgnoreCase.
     */
    static AssetType fromString(String name) {
        for (AssetType type : AssetType.values()) {
            if(name.equalsIgnoreCase(type.toString())) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown asset type");
    }
}

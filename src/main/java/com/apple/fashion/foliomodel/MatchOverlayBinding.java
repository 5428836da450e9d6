/*
 * Binding record made only of strings; every field starts null and is filled by whoever builds the
 * model.
 */
package com.apple.fashion.foliomodel;

public class MatchOverlayBinding implements IOverlayBinding
{
    public String target;
    public String attributeToMatch;
    public String valueToMatch;
    public String attributeToSet;
    public String valueToSetIfMatch;
    public String valueToSetIfNoMatch;

    public MatchOverlayBinding()
    {
    }
}

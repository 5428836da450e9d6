/*
 * Group of actions run either as a sequence or in parallel. Because the group is itself a
 * BaseOverlayAction, groups can nest inside other groups.
 */
package com.apple.fashion.foliomodel;

import java.util.List;

public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer
{
    public enum Type
    {
        SEQUENCE("sequence"),
        PARALLEL("parallel");

        private String _name;

        private Type(String name)
        {
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }

        public static Type fromString(String str)
        {
            // Matching is exact and case-sensitive, so "Sequence" fails. Null or unknown text
            // throws IllegalArgumentException.
            if (str != null)
            {
                for (Type type : Type.values())
                {
                    if (str.equals(type.toString()))
                    {
                        return type;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown group type");
        }
    }

    public Type type;
    public List<BaseOverlayAction> actions;

    public OverlayActionGroup(Type type)
    {
        // Only the type is set here; actions stays null until a list is assigned.
        this.type = type;
    }
}

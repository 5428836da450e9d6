/*
 * Value object for one product entitlement whose equality and hash code use all four fields, so
 * equal entitlements match as keys in sets and maps.
 */
package com.apple.fashion.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class Entitlement
{
    public String productId = null;
    public String type = null;
    public String subscriberId = null;
    public String subscriberType = null;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("productId", productId)
                .add("type", type)
                .add("subscriberId", subscriberId)
                .add("subscriberType", subscriberType)
                .toString();
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects always share a hash
        // code.
        return Objects.hashCode(productId, type, subscriberId, subscriberType);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        // Null fields compare equal only to null, and a non-Entitlement argument, including null,
        // gives false. A subclass instance passes this instanceof test and can equal a plain
        // Entitlement.
        if (o instanceof Entitlement) {
            Entitlement oe = (Entitlement) o;
            result = 
                (Objects.equal(productId, oe.productId)) 
                    && (Objects.equal(type, oe.type))
                    && (Objects.equal(subscriberId, oe.subscriberId))
                    && (Objects.equal(subscriberType, oe.subscriberType));
        }

        return result;
    }
}

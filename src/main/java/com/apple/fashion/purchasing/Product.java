package com.apple.fashion.purchasing;

/**
 * Store details of a product as returned by the purchasing service. Values the store does not
 * supply are null.
 */
public class Product
{
    public static enum Type
    {
        SINGLE,
        SUBSCRIPTION
    }

    public final String id;
    public final String price;
    public final String priceAmountMicros;
    public final String priceCurrencyCode;
    public final String description;

    public Product(String id, String price, String priceAmountMicros, String priceCurrencyCode, String description)
    {
        this.id = id;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.description = description;
    }
}

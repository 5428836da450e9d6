// Stand-in for the Amazon Appstore in-app purchasing SDK's Item (com.amazon.inapp.purchasing), which
// can't be had here: a product's store details, as the stand-in store's catalogue gives them; only
// the members the app calls are kept.
package com.amazon.inapp.purchasing;

public class Item
{
    public static enum ItemType
    {
        ENTITLED,
        SUBSCRIPTION
    }

    private final String _sku;
    private final ItemType _itemType;
    private final String _price;
    private final String _description;

    public Item(String sku, ItemType itemType, String price, String description)
    {
        _sku = sku;
        _itemType = itemType;
        _price = price;
        _description = description;
    }

    public String getSku()
    {
        return _sku;
    }

    public ItemType getItemType()
    {
        return _itemType;
    }

    public String getPrice()
    {
        return _price;
    }

    public String getDescription()
    {
        return _description;
    }
}

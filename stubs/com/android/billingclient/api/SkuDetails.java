// Stand-in for Google Play's billing library, not the real client (see README.md).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;
    private final String type;

    /**
     * The price is the catalogue text as written, not a store-formatted price.
     */
    SkuDetails(String sku, String price, String type) {
        this.sku = sku;
        this.price = price;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    String getType() {
        return type;
    }
}

// Stand-in for Google Play Billing's SkuDetails: a product's price as the store lists it.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;
    private final String priceCurrencyCode;
    private final long priceAmountMicros;

    /**
     * Built from fields, unlike Play Billing's SkuDetails, which parses the store's JSON.
     */
    SkuDetails(String sku, String price, String priceCurrencyCode, long priceAmountMicros) {
        this.sku = sku;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}

// Stand-in for Amazon In-App Purchasing's Product: a product as the store lists it.
package com.amazon.device.iap.model;

public class Product {
    private final String sku;
    private final ProductType productType;
    private final String price;
    private final String title;

    public Product(String sku, ProductType productType, String price, String title) {
        this.sku = sku;
        this.productType = productType;
        this.price = price;
        this.title = title;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Gives the title here; the Amazon SDK's Product has its own description.
     */
    public String getDescription() {
        return title;
    }
}

// Stand-in for Amazon In-App Purchasing's Receipt: a purchase of a sku (never canceled here).
package com.amazon.device.iap.model;

import java.util.Date;

public class Receipt {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final Date purchaseDate;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    /**
     * Always null here, while the Amazon SDK gives a canceled receipt's cancel date.
     */
    public Date getCancelDate() {
        return null;
    }

    public boolean isCanceled() {
        return false;
    }
}

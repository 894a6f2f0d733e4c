// Stand-in for the Amazon Appstore SDK's Receipt: a subscription receipt for a parent SKU.
package com.amazon.device.iap.model;

import java.util.Date;

public final class Receipt {
    private final String receiptId;
    private final String sku;

    public Receipt(String receiptId, String sku) {
        this.receiptId = receiptId;
        this.sku = sku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return ProductType.SUBSCRIPTION;
    }

    public boolean isCanceled() {
        // Fixed false here; the SDK reports canceled receipts.
        return false;
    }

    public Date getCancelDate() {
        return null;
    }
}

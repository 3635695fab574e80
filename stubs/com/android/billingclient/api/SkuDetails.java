// Stand-in for Google Play Billing (see BillingClient).
package com.android.billingclient.api;

public class SkuDetails {
    final String sku;
    final String price;
    final String currencyCode;
    final String type;

    /**
     * Built from plain fields here; the library parses store JSON.
     */
    SkuDetails(String sku, String price, String currencyCode, String type) {
        this.sku = sku;
        this.price = price;
        this.currencyCode = currencyCode;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return currencyCode;
    }
}

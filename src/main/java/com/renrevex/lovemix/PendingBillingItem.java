/*
 * Holds one purchase request: the product sku, a request id, and whether it is a subscription. Its
 * fields are package-visible and are set only by the constructor.
 */
package com.renrevex.lovemix;

public class PendingBillingItem {
    String sku;
    String requestId;
    Boolean isSubscription;
    public PendingBillingItem(String _sku, String _requestId, Boolean _isSubscription) {
        sku = _sku;
        requestId = _requestId;
        isSubscription = _isSubscription;
    }
}

// Stand-in for Google Play Billing. With no store on this machine it answers unpaid
// (setup BILLING_UNAVAILABLE, nothing owned, no SKU details, flows USER_CANCELED)
// unless a test changes that through the static setters below.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private static int setupResponseCode = BillingResponseCode.BILLING_UNAVAILABLE;
    private static final List<SkuDetails> SKU_DETAILS = new ArrayList<>();
    private static final Map<String, List<Purchase>> OWNED = new HashMap<>();
    private static Purchase nextPurchase;

    public static void reset() {
        setupResponseCode = BillingResponseCode.BILLING_UNAVAILABLE;
        SKU_DETAILS.clear();
        OWNED.clear();
        nextPurchase = null;
    }

    public static void setSetupResponseCode(int responseCode) {
        setupResponseCode = responseCode;
    }

    public static void addSkuDetails(String sku, String price, String currencyCode, String skuType) {
        SKU_DETAILS.add(new SkuDetails(sku, price, currencyCode, skuType));
    }

    public static void addOwnedPurchase(String skuType, Purchase purchase) {
        if (!OWNED.containsKey(skuType)) {
            OWNED.put(skuType, new ArrayList<Purchase>());
        }
        OWNED.get(skuType).add(purchase);
    }

    /** The purchase the next billing flow delivers, used once; without one the flow is canceled. */
    public static void setNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    private static Purchase findOwned(String purchaseToken) {
        for (List<Purchase> purchases : OWNED.values()) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "Google Play Billing stand-in");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored, and build checks nothing. The library's build throws without a
     * listener or without enablePendingPurchases, which does nothing here.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup answers from the static code (BILLING_UNAVAILABLE unless set) without connecting to
     * any service, and onBillingServiceDisconnected is never called.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        final BillingResult result = result(setupResponseCode);
        ready = setupResponseCode == BillingResponseCode.OK;
        post(() -> stateListener.onBillingSetupFinished(result));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Neither queries nor the calls below check ready, whereas the library reports
     * SERVICE_DISCONNECTED when the client isn't connected.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = OWNED.get(skuType);
        return new Purchase.PurchasesResult(owned == null
                ? new ArrayList<Purchase>() : new ArrayList<>(owned));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : SKU_DETAILS) {
            if (params.skus.contains(details.sku) && (params.type == null || params.type.equals(details.type))) {
                found.add(details);
            }
        }
        post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    /**
     * No store screen opens and the result is always OK. The listener gets the purchase set by
     * setNextPurchase, or USER_CANCELED when none is set.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase = nextPurchase;
        nextPurchase = null;
        if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            addOwnedPurchase(params.skuDetails != null ? params.skuDetails.type : SkuType.INAPP, purchase);
        }
        post(() -> {
            if (purchase != null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    /**
     * Consuming drops the purchase from every owned list at once, so a later queryPurchases no
     * longer returns it.
     */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.purchaseToken;
        Purchase purchase = findOwned(token);
        for (List<Purchase> purchases : OWNED.values()) {
            purchases.remove(purchase);
        }
        final int code = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> responseListener.onConsumeResponse(result(code), token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = findOwned(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        final int code = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> responseListener.onAcknowledgePurchaseResponse(result(code)));
    }
}

/*
 * Drives in-app billing entirely through page messages, with BillingClient's static setup methods
 * standing in for the store. Each test picks the installer, the setup result, the product list and
 * the purchase the next billing flow returns. Each test then asserts on the scripts the activity
 * evaluates and on what stays owned. pay gives every request a new id and returns the response
 * prefix for that id. The scripts asserted on are the support toggle, the currency event and
 * AppEventResponse calls. One test also points the error-report setting at a local HTTP server to
 * check that billing failures are sent.
 */
package com.renrevex.lovemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;

public class BillingTest extends AppHost {
    /**
     * A didLoadVue payload whose location is 'spa'. BridgeTest shows that a 'login' location does
     * not trigger the billing check.
     */
    static final String SPA = "{location:'spa',language:'en',upgradeRedirect:'0',theme:'default'}";
    /**
     * Incremented per pay call, so the first payment's id is "1", the second "2", and response
     * prefixes never collide.
     */
    int requests = 0;

    /** Installed from Play with billing set up, the page loads and checks billing. */
    void storeWithSkus(String installer) throws Exception {
        installedFrom(installer);
        BillingClient.setSetupResponseCode(BillingClient.BillingResponseCode.OK);
        BillingClient.addSkuDetails("gold", "5 EUR", "EUR", BillingClient.SkuType.INAPP);
        BillingClient.addSkuDetails("premium1", "10 EUR", "EUR", BillingClient.SkuType.SUBS);
        startAgain(new Intent(Intent.ACTION_MAIN));
        post("didLoadVue", new JSONObject(SPA));
    }

    String pay(String sku, boolean subscription, Purchase next) throws Exception {
        // The purchase the next billing flow hands back; null makes the flow end with no purchase.
        BillingClient.setNextPurchase(next);
        String id = String.valueOf(++requests);
        post("googlePlayPaymentRequest", new JSONObject().put("sku", sku).put("id", id).put("subscription", subscription));
        // For id 1 this returns "window.AppEventResponse('googleplay-payment-result-1', ", which
        // tests extend with the expected payload.
        return "window.AppEventResponse('googleplay-payment-result-" + id + "', ";
    }

    List<Purchase> owned(String type) {
        // A fresh client still sees purchases stored by the activity's client, because the owned
        // store is static.
        return BillingClient.newBuilder(context).build().queryPurchases(type).getPurchasesList();
    }

    @Test
    public void unavailableBillingIsReportedAndNothingIsBought() throws Exception {
        // The setup response code is never set here, so billing is reported unavailable.
        startAgain(new Intent(Intent.ACTION_MAIN));
        pay("gold", false, null);
        assertTrue(sent("window.toggleGooglePlayBillingSupported(false)"));
        // Cleared so the second check must be satisfied by a script sent after this point.
        scripts().clear();
        pay("gold", false, new Purchase("gold", Purchase.PurchaseState.PURCHASED, "t", false));
        assertTrue(sent("window.toggleGooglePlayBillingSupported(false)"));
        assertFalse(sent("googleplay-payment-result"));
        // The queued purchase never reaches the store, so nothing is owned.
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());
    }

    @Test
    public void inAppPurchasesAreConsumedAndReported() throws Exception {
        storeWithSkus("com.android.vending");
        assertTrue(sent("window.toggleGooglePlayBillingSupported(true)"));
        assertTrue(sent("window.AppEventResponse('apple-currency-code','EUR')"));
        String result = pay("gold", false, new Purchase("gold", Purchase.PurchaseState.PURCHASED, "tok1", false));
        assertTrue(sent(result + "{\"productId\":\"gold\",\"purchaseToken\":\"tok1\""));
        // An in-app product is consumed after it is reported, leaving nothing owned.
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());

        // A stale unconsumed purchase of the same product. After the next payment neither it nor
        // the new one remains owned.
        BillingClient.addOwnedPurchase(BillingClient.SkuType.INAPP, new Purchase("gold", Purchase.PurchaseState.PURCHASED, "old", false));
        result = pay("gold", false, new Purchase("gold", Purchase.PurchaseState.PURCHASED, "tok2", false));
        assertTrue(sent(result + "{\"productId\":\"gold\",\"purchaseToken\":\"tok2\""));
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());
    }

    @Test
    public void subscriptionsAreAcknowledgedOnce() throws Exception {
        storeWithSkus("com.android.vending");
        BillingClient.addSkuDetails("silver", "3 EUR", "EUR", BillingClient.SkuType.SUBS);
        String result = pay("silver", true, new Purchase("silver", Purchase.PurchaseState.PURCHASED, "sub1", false));
        // A new subscription is acknowledged before it is reported, so the report already says
        // true.
        assertTrue(sent(result + "{\"productId\":\"silver\",\"purchaseToken\":\"sub1\",\"purchaseState\":1,\"acknowledged\":true}"));
        assertTrue(owned(BillingClient.SkuType.SUBS).get(0).isAcknowledged());
        // An already acknowledged subscription is still reported.
        result = pay("silver", true, new Purchase("silver", Purchase.PurchaseState.PURCHASED, "sub2", true));
        assertTrue(sent(result + "{\"productId\":\"silver\",\"purchaseToken\":\"sub2\""));
    }

    @Test
    public void pendingAndCancelledFlowsAnswerThePage() throws Exception {
        storeWithSkus("com.android.vending");
        String result = pay("gold", false, new Purchase("gold", Purchase.PurchaseState.PENDING, "p1", false));
        // Pending purchases are wrapped with pending: true instead of being reported bare.
        assertTrue(sent(result + "{ pending: true, purchase: {\"productId\":\"gold\""));
        pay("gold", false, null);
        // Ending the flow with no purchase only tells the page to remove its loader.
        assertTrue(sent("window.AppEventResponse('removeUpgradeLoader')"));
    }

    @Test
    public void requestLackingAFieldAnswersItsOwnId() throws Exception {
        storeWithSkus("com.android.vending");
        // "subscription" is missing, so the request gets an error under its own id. The next
        // request still completes normally.
        post("googlePlayPaymentRequest", new JSONObject("{sku:'gold',id:'ID'}"));
        assertTrue(sent("window.AppEventResponse('googleplay-payment-result-ID', { error: 'unexpected' })"));
        String result = pay("gold", false, new Purchase("gold", Purchase.PurchaseState.PURCHASED, "tok3", false));
        assertTrue(sent(result + "{\"productId\":\"gold\",\"purchaseToken\":\"tok3\""));
    }

    @Test
    public void paymentAskedBeforeTheCheckIsPaid() throws Exception {
        installedFrom("com.android.vending");
        BillingClient.setSetupResponseCode(BillingClient.BillingResponseCode.OK);
        BillingClient.addSkuDetails("gold", "5 EUR", "EUR", BillingClient.SkuType.INAPP);
        startAgain(new Intent(Intent.ACTION_MAIN));
        // No didLoadVue is posted, so the payment is requested before the page's billing check and
        // still goes through.
        String result = pay("gold", false, new Purchase("gold", Purchase.PurchaseState.PURCHASED, "early", false));
        assertTrue(sent(result + "{\"productId\":\"gold\",\"purchaseToken\":\"early\""));
    }

    @Test
    public void unknownProductAnswersTheRequest() throws Exception {
        storeWithSkus("com.android.vending");
        // "gone" was never added as a product, so the request is answered with an error.
        String result = pay("gone", false, new Purchase("gone", Purchase.PurchaseState.PURCHASED, "t", false));
        assertTrue(sent(result + "{ error: 'unexpected' })"));
    }

    @Test
    public void purchaseNobodyWaitsForChangesNothing() throws Exception {
        storeWithSkus("com.android.vending");
        pay("gold", false, new Purchase("gold", Purchase.PurchaseState.PENDING, "late", false));
        scripts().clear();
        BillingClient.setNextPurchase(new Purchase("gold", Purchase.PurchaseState.PURCHASED, "late", false));
        // A purchase arrives from a flow no page request started. It must send nothing, and the
        // following request must still be reported and consumed.
        BillingClient.newBuilder(context).setListener(activity).build().launchBillingFlow(activity, BillingFlowParams.newBuilder().build());
        idle();
        assertTrue(scripts().isEmpty());
        String result = pay("gold", false, new Purchase("gold", Purchase.PurchaseState.PURCHASED, "next", false));
        assertTrue(sent(result + "{\"productId\":\"gold\",\"purchaseToken\":\"next\""));
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());
    }

    @Test
    public void billingFailuresReachTheErrorReports() throws Exception {
        // StringBuffer because the server's handler appends on its own thread while the test
        // thread polls.
        StringBuffer reports = new StringBuffer();
        // Port 0 lets the system pick a free port, which is then written into the report address.
        HttpServer collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        collector.createContext("/", exchange -> {
            // Report bodies arrive gzip-compressed. The "\\A" delimiter makes one next() read the
            // whole stream.
            reports.append(new Scanner(new GZIPInputStream(exchange.getRequestBody()), "UTF-8").useDelimiter("\\A").next());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        collector.start();
        try {
            // Set before launch so the activity starts with reports aimed at the local server.
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("com.lovemix").applicationInfo.metaData
                    .putString("io.sentry.dsn", "http://key@127.0.0.1:" + collector.getAddress().getPort() + "/1");
            startAgain(new Intent(Intent.ACTION_MAIN));
            pay("gold", false, null);
            // Polls for up to 100 × 100 ms = 10 s, since reports are sent off the test thread.
            for (int i = 0; i < 100 && reports.indexOf("[billing]") < 0; i++) {
                Thread.sleep(100);
            }
            assertTrue(reports.toString().contains("[billing]"));
            assertTrue(reports.toString().contains("Android-1.0.4"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            collector.stop(0);
        }
    }

    @Test
    public void installedFromElsewhereBillingIsUnsupported() throws Exception {
        // A different installer gets no billing support and no currency event, even with products
        // set up.
        storeWithSkus("com.huawei.appmarket");
        assertTrue(sent("window.toggleGooglePlayBillingSupported(false)"));
        assertFalse(sent("apple-currency-code"));
    }
}

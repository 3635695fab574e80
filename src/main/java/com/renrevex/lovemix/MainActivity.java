/*
 * Hosts the app's single screen: a main WebView that loads the site, a second WebView shown in an
 * overlay for payment and external auth pages, and WebRTC renderers for video calls. The page
 * reaches this activity through the WebViewDelegate methods, and a WebAppInterface is exposed to
 * both WebViews under the name Android. Replies go back as JavaScript strings run in the main
 * WebView through sendRawDataToWebView or sendDataToWebView. Fields hold pending request ids
 * between a request and its asynchronous answer: Facebook login, permission prompts, validation
 * photos, Instagram auth and Google Play purchases. Connectivity events reload the page as either
 * the site or a bundled offline page.
 */
package com.renrevex.lovemix;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

/**
 * Takes five callback roles at once (page bridge, peer signalling, Facebook login result, token
 * refresh result and Play purchase updates), so all of these flows share the fields below and
 * answer through the same main WebView.
 */
public class MainActivity extends AppCompatActivity implements WebViewDelegate, SimplePeer.SimplePeerDelegate, FacebookCallback<LoginResult>, AccessToken.AccessTokenRefreshCallback, PurchasesUpdatedListener {
    private static final String TAG = "Lovemix";

    /**
     * Both are created in onCreate. WebViewDidReceiveAgreedToNotifications picks one of them by
     * installer package to request a push token, and the notificationsToken listener set up in
     * onCreate forwards any token it receives to the page.
     */
    LovemixFirebaseMessagingService FirebaseService;
    LovemixHuaweiMessagingService HuaweiService;

    /**
     * Set by WebViewDidReceiveCreatePeer and nulled by WebViewDidReceiveDestroyPeer. The offer,
     * answer and candidate handlers call it directly, so they need a peer to exist, and the
     * notification sound stays silent while it is set.
     */
    SimplePeer Peer;
    /**
     * EGL context created for each call; onRemoteStream initialises the remote renderer with it,
     * so a remote stream has to arrive after the peer was created.
     */
    EglBase rootEglBase;
    WebView webView;
    WebView paymentWebview;
    Context mContext;
    Activity activity;
    SurfaceViewRenderer local_view;
    SurfaceViewRenderer remote_view;
    View videosContainer;
    /**
     * Base address before getWebviewUrl decorates it; onCreate sets it from a notification url or
     * a universal link, and onNewIntent updates it from a universal link.
     */
    String webviewUrl;
    private Uri mCapturedImageURI = null;
    private MediaPlayer mp = null;
    /**
     * Lets showVideosContainer and hideVideosContainer act only on a real change, so repeated
     * calls post no extra view updates.
     */
    Boolean shouldShowVideoContainer = false;
    /**
     * Tracks whether the splash has been scheduled to go away; addSplashScreen and
     * removeSplashscreen flip it at once so each only queues work on a change.
     */
    Boolean splashscreenRemoved = false;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Callback of the file chooser in progress. onShowFileChooser answers any earlier one with
     * null before replacing it, and onActivityResult delivers a value once and clears it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * A file: URI of the temp photo the camera was told to write; used as the result when the
     * camera activity returns no data Intent.
     */
    private String mCameraPhotoPath;
    /**
     * Page language, updated by WebViewDidChangeLanguage and WebViewDidLoadVue; it picks the text
     * of the exit toast and of the chooser title.
     */
    String language = "en";
    List<String> facebookPermissions = new ArrayList<>();
    /**
     * Set true in onResume and false in onPause; the notification sound plays only while it is
     * true.
     */
    boolean isAppActive = true;
    LoginManager loginManager;
    /**
     * Id of the page's outstanding Facebook login; each FacebookLoginEvent sent by onSuccess,
     * onCancel and onError carries it so the page can match the answer.
     */
    String facebookLoginId;
    /**
     * Id echoed in AVPermissionsGranted once both camera and microphone are granted for a call.
     */
    String pendingPermissionsId;
    boolean backPressed = false;
    /**
     * Set by the Back key handlers; onKeyDown reads it to decide the value of backPressed.
     */
    boolean backLongPressed = false;
    ReviewManager reviewManager;
    /**
     * Set only when onCreate had to create the device id; while it is true getWebviewUrl loads the
     * install landing page in place of webviewUrl, and nothing in this class resets it.
     */
    boolean firstRun = false;
    String app_icon = "default";
    /**
     * Either 'dark' or 'default'; read from preferences in onCreate to colour the splash screen
     * and rewritten by ActivateDarkMode and DeactivateDarkMode.
     */
    String app_theme = "default";
    private AudioManager audioManager;
    /**
     * Overlay made of a dim background, the payment WebView and a close button; showPaymentView
     * animates it in and closePaymentFrame hides it.
     */
    View paymentFrame;
    View paymentFrameBackground;
    View paymentFrameClose;
    View expandCallButton;
    View compressCallButton;
    boolean isDark = false;
    /**
     * Holds a BillingServiceStatus: NOT_INITIALIZED until a check runs, PENDING while
     * checkBillingStatus waits for setup, then AVAILABLE or NOT_AVAILABLE. Setup failures other
     * than the two unavailability codes set it back to NOT_INITIALIZED, so the next page request
     * starts a new check.
     */
    int billingStatus = BillingServiceStatus.NOT_INITIALIZED;
    /**
     * The page's single outstanding Play purchase request; a new request replaces it, and the
     * paths that end a billing flow null it together with billingClient.
     */
    PendingBillingItem pendingBillingItem = null;
    /**
     * True until a currency lookup has been started; checkBillingStatus reads it to run
     * checkCurrency after setup, and checkCurrency clears it before connecting so the lookup is
     * not started twice.
     */
    boolean mustCheckCurrency = true;

    /**
     * Given every activity result in onActivityResult so the Facebook SDK can finish a login and
     * then call onSuccess, onCancel or onError on this activity.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * Used both as the camera permission request code and as the camera activity request code, so
     * onRequestPermissionsResult and onActivityResult each have a branch for it.
     */
    private static final int CAMERA_UPLOAD_FOR_VALIDATION = 9;
    /**
     * Both constants are 1: onShowFileChooser starts its chooser with INPUT_FILE_REQUEST_CODE and
     * onActivityResult matches FILECHOOSER_RESULTCODE, so the two name the same result.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    private static final int FILECHOOSER_RESULTCODE = 1;

    /**
     * Handles an Intent delivered to the running activity: a site link or a notification url is
     * pushed into the already loaded page instead of reloading it. An upgrade link sends only the
     * text after the last 'upgrade-redirect/', e.g. a path ending 'upgrade-redirect/42' sends
     * '42'. If nothing follows the marker, split drops the empty tail and the last part is the
     * text before it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // universal link
        Uri data = intent.getData();
        if(data != null && isAppUrl(data.toString())) {
            webviewUrl = data.toString();

            // The decorated URL is what ChangeAppUrl receives, while the upgrade split below uses
            // the undecorated webviewUrl; getWebviewUrl returns the install page while firstRun is
            // set and the offline asset page when no network is active.
            String url = getWebviewUrl();
            if (url.contains("upgrade-redirect")) {
                String[] urlParts = webviewUrl.split("upgrade-redirect/");
                String upgradeRedirectId = urlParts[urlParts.length - 1];
                // JSONObject.quote escapes the value and wraps it in double quotes, giving a
                // JavaScript string literal so quotes inside the link cannot end the argument
                // early.
                sendRawDataToWebView("window.sendPaymentRequestForPackageId(" + JSONObject.quote(upgradeRedirectId) + ")");
            } else {
                sendRawDataToWebView("window.ChangeAppUrl(" + JSONObject.quote(url) + ")");
            }
        }

        // notif
        Bundle extras = intent.getExtras();
        if(extras != null) {
            // isAppUrl returns false for a missing value or one without a host, so url below is
            // non-null.
            if(extras.containsKey("url") && isAppUrl(extras.getString("url"))) {
                String url = extras.getString("url");

                if(url.contains("upgrade-redirect")) {
                    String[] urlParts = url.split("upgrade-redirect/");
                    String upgradeRedirectId = urlParts[urlParts.length - 1];
                    sendRawDataToWebView("window.sendPaymentRequestForPackageId(" + JSONObject.quote(upgradeRedirectId) + ")");
                } else {
                    sendRawDataToWebView("window.ChangeAppUrl(" + JSONObject.quote(url) + ")");
                }
            }
        }
    }

    /**
     * Needs the keys title, like, dislike and dontShow; if any is missing the JSONException is
     * only printed and no dialog appears.
     */
    @Override
    public void WebViewDidReceiveAppReviewRequest(JSONObject data) {
        try {
            showDialog(data.getString("title"), data.getString("like"), data.getString("dislike"), data.getString("dontShow"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the market's comment screen only when the installer is the Huawei app market;
     * onActivityResult only logs the result for request code 1001.
     */
    public void spawnHuaweiAskForReview() {
        if(checkHuaweiServices()) {
            Intent intent = new Intent("com.huawei.appmarket.intent.action.guidecomment");
            intent.setPackage("com.huawei.appmarket");
            startActivityForResult(intent, 1001);
        }
    }

    /**
     * Play in-app review in two steps: requestReviewFlow fetches a ReviewInfo, then
     * launchReviewFlow shows the review card. A failed request is dropped without telling the
     * page, and the manager is cleared once the flow completes whatever its outcome.
     */
    public void spawnGooglePlayAskForReview() {
        reviewManager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            Log.v(TAG, "review on complete");
            if (task.isSuccessful()) {
                Log.v(TAG, "review is success");
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();

                Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    Log.v(TAG, "review finished");
                    // The flow has finished; whatever the outcome, the app flow continues.

                    reviewManager = null;

                });
            }
        });
    }

    /**
     * Three-button dialog; each button reports a code under 'app-review-response' (2 for like, 1
     * for dislike, 0 for never ask again) and dismisses. Only like goes on to a store review,
     * chosen by installer: the Huawei market first, then Play.
     */
    public void showDialog(String title, String like, String dislike, String dontShow) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_layout);

        TextView text = dialog.findViewById(R.id.dialog_title);
        text.setText(title);

        Button positive = (Button) dialog.findViewById(R.id.dialog_like);
        positive.setText(like.toUpperCase());
        positive.setOnClickListener(v -> {
            sendRawDataToWebView("window.AppEventResponse('app-review-response',2)");
            dialog.dismiss();
            if(checkHuaweiServices()) {
                spawnHuaweiAskForReview();
            } else if (checkPlayServices()) {
                spawnGooglePlayAskForReview();
            }
        });

        Button negative = (Button) dialog.findViewById(R.id.dialog_dislike);
        negative.setText(dislike.toUpperCase());
        negative.setOnClickListener(v -> {
            sendRawDataToWebView("window.AppEventResponse('app-review-response',1)");
            dialog.dismiss();
        });

        // never ask me again button
        Button neutral = (Button) dialog.findViewById(R.id.dialog_dont_show);
        neutral.setText(dontShow.toUpperCase());
        neutral.setOnClickListener(v -> {
            sendRawDataToWebView("window.AppEventResponse('app-review-response',0)");
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Opens this package's store listing through the market scheme, falling back to the web
     * listing when no app can handle that scheme.
     */
    @Override
    public void WebViewDidReceiveAppUpdateRequest(String url) {
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * The message is the URL the page navigates to; the overlay closes with didReceiveResult true
     * so no removeUpgradeLoader event is sent.
     */
    @Override
    public void WebViewDidReceivePaymentResult(String message) {
        sendRawDataToWebView("window.ChangeAppUrl(" + JSONObject.quote(message) + ")");
        closePaymentFrame(true);
    }

    /**
     * Opens the given URL in the payment overlay as a plain GET load.
     */
    @Override
    public void WebViewDidReceivePaypalPaymentRequest(JSONObject data) {
        try {
            String id = data.getString("id");
            showPaymentView(data.getString("url"), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void WebViewDidReceiveUrlPaymentRequest(JSONObject data) {
        try {
            showPaymentView(data.getString("url"), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The data string is sent as the POST body of the overlay load; see showPaymentView.
     */
    @Override
    public void WebViewDidReceivePaymentRequest(JSONObject data) {
        try {
            showPaymentView(data.getString("url"), data.getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for a Play purchase from the page. The item is queued in pendingBillingItem, and
     * billingStatus decides what follows: NOT_AVAILABLE answers at once that billing is
     * unsupported, NOT_INITIALIZED starts checkBillingStatus, which continues into
     * startGooglePlayBilling, AVAILABLE starts billing directly, and PENDING waits for the running
     * check to pick up the item.
     */
    @Override
    public void WebViewDidReceiveGooglePlayPaymentRequest(JSONObject data) {
        try {
            String sku = data.getString("sku");
            String requestId = data.getString("id");
            Boolean isSubscription = data.getBoolean("subscription");

            if (billingStatus == BillingServiceStatus.NOT_AVAILABLE) {
                sendRawDataToWebView("window.toggleGooglePlayBillingSupported(false)");
                pendingBillingItem = null;
                Sentry.captureMessage("[billing] cannot satisfy webview request due to BillingServiceStatus: " + billingStatus);
            } else {
                pendingBillingItem = new PendingBillingItem(sku, requestId, isSubscription);
                if (billingStatus == BillingServiceStatus.NOT_INITIALIZED) {
                    checkBillingStatus();
                } else if (billingStatus == BillingServiceStatus.AVAILABLE) {
                    startGooglePlayBilling();
                } else {
                    // billing status pending, the check will start the payment when done
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();

            // optString is used here because a missing id may be what threw; it yields an empty
            // string so the event name still forms.
            sendRawDataToWebView("window.AppEventResponse('googleplay-payment-result-" + data.optString("id") + "', { error: 'unexpected' })");
            pendingBillingItem = null;
            billingClient = null;
        }
    }

    /**
     * Runs once the client is connected. Subscriptions go straight to the purchase flow. For
     * in-app products owned purchases are checked first: a matching PURCHASED one is consumed and
     * the flow starts from the consume callback, a matching PENDING one reports 'pending', any
     * other matching state reports 'unexpected', and those two end the session. Only when nothing
     * matches does sendNow stay true.
     */
    public void sendGooglePaymentRequest() {
        Boolean sendNow = true;

        if (pendingBillingItem.isSubscription) {

            actuallySendGooglePaymentRequest();

        } else {
            // check if we already own this
            Purchase.PurchasesResult purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            for (Purchase purchase : purchases.getPurchasesList()) {
                Log.v(TAG, "CHECKING PURCHASE " + purchase.getOriginalJson());
                // The null check stops later matches once a branch below has ended the request and
                // cleared pendingBillingItem.
                if (pendingBillingItem != null && pendingBillingItem.sku.equals(purchase.getSku())) {

                    sendNow = false;

                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                        Log.v(TAG, "PRODUCT PURCHASED, CONSUMING AND LAUNCHING ANOTHER FLOW");

                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        // The flow is started whatever the consume response code is; the code is
                        // only logged.
                        ConsumeResponseListener listener = (consumeResult, outToken) -> {
                            Log.v(TAG, "consume purchased item" + consumeResult.getResponseCode());
                            actuallySendGooglePaymentRequest();
                        };

                        billingClient.consumeAsync(consumeParams, listener);

                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {

                        Log.v(TAG, "PRODUCT PENDING " + purchase.getOriginalJson());
                        sendRawDataToWebView("window.AppEventResponse('googleplay-payment-result-" + pendingBillingItem.requestId + "', {error:'pending'})");
                        if (billingClient != null) {
                            billingClient.endConnection();
                        }
                        pendingBillingItem = null;
                        billingClient = null;

                    } else {

                        sendRawDataToWebView("window.AppEventResponse('googleplay-payment-result-" + pendingBillingItem.requestId + "', { error: 'unexpected' })");
                        if (billingClient != null) {
                            billingClient.endConnection();
                        }
                        pendingBillingItem = null;
                        billingClient = null;
                    }
                }
            }

            if (sendNow) {
                Log.v(TAG, "starting again");
                actuallySendGooglePaymentRequest();
            }
        }
    }

    /**
     * Looks up SkuDetails for the pending sku as SUBS or INAPP and launches the Play purchase
     * sheet with the first result; the outcome arrives later in onPurchasesUpdated. An error
     * response or an empty list reports 'unexpected' to the page and ends the billing session.
     */
    public void actuallySendGooglePaymentRequest() {
        List<String> skuList = new ArrayList<> ();
        skuList.add(pendingBillingItem.sku);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

        String type;

        if (pendingBillingItem.isSubscription) {
            type = BillingClient.SkuType.SUBS;
        } else {
            type = BillingClient.SkuType.INAPP;
            // This query only logs the owned in-app purchases; it does not change which flow is
            // launched.
            Purchase.PurchasesResult purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            for (Purchase purchase : purchases.getPurchasesList()) {
                Log.v(TAG, "ALREADY BOUGHT PURCHASE " + purchase.getPurchaseState() + "; " + purchase.getOriginalJson());
            }
        }

        params.setSkusList(skuList).setType(type);
        billingClient.querySkuDetailsAsync(params.build(),
            (billingResult, skuDetailsList) -> {
                Log.v(TAG, "sku details response " + billingResult);

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && skuDetailsList != null && skuDetailsList.size() > 0) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Log.v(TAG, skuDetails.getSku() + ": " + skuDetails.getPrice());
                    }
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsList.get(0))
                    .build();
                    // Only the launch code is logged here; the purchase, cancellation or error
                    // comes back through onPurchasesUpdated, since this activity is the client's
                    // listener.
                    BillingResult launchResult = billingClient.launchBillingFlow(activity, flowParams);
                    Log.v(TAG, "BILLING FLOW RESULT " + launchResult.getResponseCode());
                } else {
                    sendRawDataToWebView("window.AppEventResponse('googleplay-payment-result-" + pendingBillingItem.requestId + "', { error: 'unexpected' })");
                    if (billingClient != null) {
                        billingClient.endConnection();
                    }
                    pendingBillingItem = null;
                    billingClient = null;
                }
            }
        );
    }

    /**
     * Shared by the purchase flow, the currency lookup and the status check; whichever runs first
     * builds it with this activity as purchase listener, and it is set to null after endConnection
     * so the next flow builds a new one.
     */
    private BillingClient billingClient;
    /**
     * Connects if needed and then calls sendGooglePaymentRequest. On setup failure only
     * BILLING_UNAVAILABLE and SERVICE_UNAVAILABLE mark billing NOT_AVAILABLE, drop the item and
     * tell the page; other failure codes leave the item and status as they were.
     */
    public void startGooglePlayBilling() {
        Log.v(TAG, "starting billing");

        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        }

        if (billingClient.isReady()) {
            Log.v(TAG, "billing already ready, sending payment");
            sendGooglePaymentRequest();
        } else {
            Log.v(TAG, "billing not ready, connecting");
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult playBillingResult) {

                    if (playBillingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                        Log.v(TAG, "billing ready, sending payment");
                        sendGooglePaymentRequest();

                    } else {
                        int responseCode = playBillingResult.getResponseCode();
                        Log.v(TAG, "connection not OK. response code: " + responseCode + "; debug message: " + playBillingResult.getDebugMessage());

                        if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                            Log.v(TAG, "service is actually unavailable");

                            pendingBillingItem = null;
                            billingStatus = BillingServiceStatus.NOT_AVAILABLE;
                            sendRawDataToWebView("window.toggleGooglePlayBillingSupported(false)");

                            Sentry.captureMessage("[billing][payment-flow] flow response BillingClient.BillingResponseCode: " + responseCode);

                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.v(TAG, "billing service disconnected");
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Re-checks connectivity first, which reloads the page if the network changed while paused,
     * then tells the page it is active; the guard keeps the call harmless before the page defines
     * setAppActive.
     */
    @Override
    protected void onResume() {
        super.onResume();
        WebViewDidReceiveCheckInternetConnection();
        sendRawDataToWebView("if(window.setAppActive){window.setAppActive(true)}");
        isAppActive = true;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Tells the page it is in the background and stops notification sounds through
        // isAppActive.
        sendRawDataToWebView("if(window.setAppActive){window.setAppActive(false)}");
        isAppActive = false;
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    static boolean isAppUrl(String url) {
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        for (String domain : new String[]{"matchsite.example", "matchsite-uk.example", "partnersite.example"}) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 36 characters, the ten digits and the lowercase Latin letters, from which getRandomString
     * draws.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";
    /**
     * Draws each character uniformly from ALLOWED_CHARACTERS with java.util.Random; with a length
     * of 10 there are 36^10 possible values, and a length of zero gives an empty string.
     */
    private static String getRandomString(final int sizeOfRandomString)
    {
        final Random random=new Random();
        final StringBuilder sb=new StringBuilder(sizeOfRandomString);
        for(int i=0;i<sizeOfRandomString;++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }



    /**
     * Connectivity receiver registered in onCreate and unregistered in onDestroy.
     */
    InternetDetect internetDetect = null;

    /**
     * Prepares state before the layout (device id, connectivity receiver, notification sound,
     * start URL from a notification or link, Facebook and Sentry), then builds the views and
     * configures both WebViews, defers the first load with webView.post, and subscribes to token
     * and connectivity events.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // request device id random identifier
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        // getPreferences is private to this activity; a missing device id marks the first launch,
        // when a random 10-character id is stored and firstRun is set.
        String response = sharedPref.getString(getString(R.string.app_device_id), null);
        internetDetect = new InternetDetect();
        registerReceiver(internetDetect, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        if (response == null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.app_device_id), getRandomString(10));
            // commit writes synchronously, so the id is on disk before the page loads.
            editor.commit();
            firstRun = true;
        }

        // Cookies are accepted so the site's login session lives in the WebView cookie store.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        String appVersion = getString(R.string.dev_version);
        webviewUrl = "https://www.matchsite.example/users/search";
        mContext = getApplicationContext();
        activity = this;

        // Prepared once here so WebViewDidReceivePlayNotificationSoundRequest can call start
        // without preparing again; a prepare failure is only printed.
        mp = new MediaPlayer();
        Uri uri = Uri.parse("android.resource://com.lovemix/" + R.raw.notification_sound);
        try {
            mp.setDataSource(this, uri);
            mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mp.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intent = getIntent();
        Bundle notifExtras = intent.getExtras();
        if(notifExtras != null) {
            // A notification URL is applied first; an upgrade link is rewritten to the members
            // upgrade page carrying the version string and the id after the last marker, e.g. a
            // path ending 'upgrade-redirect/42' leads to a query ending '&upgrade-redirect=42'.
            if(notifExtras.containsKey("url") && isAppUrl(notifExtras.getString("url"))) {
                Log.v(TAG, "notif extras from on create");
                webviewUrl = notifExtras.getString("url");
                if (webviewUrl.contains("upgrade-redirect")) {
                    String[] urlParts = webviewUrl.split("upgrade-redirect/");
                    String upgradeRedirectId = urlParts[urlParts.length - 1];
                    webviewUrl = "https://www.matchsite.example/members/upgrade?" + appVersion +"&upgrade-redirect=" + upgradeRedirectId;
                }
                Log.v(TAG, webviewUrl);
            }
        }

        // universal link
        Uri data = intent.getData();
        // A universal link is checked after the notification and so replaces its URL; its upgrade
        // form also carries the 'latest' flag in the query.
        if(data != null && isAppUrl(data.toString())) {
            webviewUrl = data.toString();
            if (webviewUrl.contains("upgrade-redirect")) {
                String[] urlParts = webviewUrl.split("upgrade-redirect/");
                String upgradeRedirectId = urlParts[urlParts.length - 1];
                webviewUrl = "https://www.matchsite.example/members/upgrade?latest&" + appVersion +"&upgrade-redirect=" + upgradeRedirectId;
            }
        }

        // Read permissions asked for by each Facebook login and by the retry in onError.
        facebookPermissions.add("public_profile");
        facebookPermissions.add("email");
        loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, this);

        // The beforeSend hook stamps each outgoing event with a fixed environment and release tag
        // before it is sent.
        SentryAndroid.init(this,
                options -> {
                    options.setBeforeSend((event, hint) -> {
                        event.setEnvironment("testing");
                        event.setRelease("Android-1.0.4");
                        return event;
                    });
                });

        getSupportActionBar().hide();

        setContentView(R.layout.activity_main);
        Window window = this.getWindow();
        // Translucent status must be cleared and system bar backgrounds drawn for
        // setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.purple));

        // The remote video fits inside its view keeping aspect ratio; the local preview is marked
        // as a media overlay so it draws above the remote surface.
        videosContainer = findViewById(R.id.videosContainer);
        local_view=(SurfaceViewRenderer)findViewById(R.id.local_view);
        remote_view=(SurfaceViewRenderer)findViewById(R.id.remote_view);
        remote_view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        local_view.setZOrderMediaOverlay(true);

        // The call views stay hidden until a peer is created and streams arrive.
        videosContainer.setVisibility(View.GONE);
        local_view.setVisibility(View.GONE);
        remote_view.setVisibility(View.GONE);

        webView = (WebView)findViewById(R.id.webview);
        paymentWebview = (WebView)findViewById(R.id.paymentWebview);
        paymentWebview.setVisibility(View.GONE);

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        // A stored theme is applied; when none is stored, 'default' is written and app_theme keeps
        // its initial value.
        String iconResponse = sharedPreferences.getString("app_theme", null);
        if(iconResponse == null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(getString(R.string.app_theme), "default");
            editor.commit();
        } else {
            this.app_theme = iconResponse;
        }


        View splashscreen = findViewById(R.id.splashscreen);
        ProgressBar pb = (ProgressBar) findViewById(R.id.pb);

        // Splash and spinner colours follow the theme; ActivateDarkMode and DeactivateDarkMode
        // apply the same pairs later.
        if(this.app_theme.equals("dark")) {
            splashscreen.setBackgroundColor(Color.parseColor("#18191A"));
            pb.getIndeterminateDrawable().setColorFilter(Color.parseColor("#4Fffffff"), android.graphics.PorterDuff.Mode.SRC_IN);
        }else {
            splashscreen.setBackgroundColor(Color.parseColor("#5442A0"));
            pb.getIndeterminateDrawable().setColorFilter(Color.parseColor("#BFD9D3"), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // The offline asset page is loaded into this same WebView, so it runs under these settings
        // as well as the site does.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowContentAccess(true);

        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Site URLs stay in the WebView; any other URL is handed to the system as
                // ACTION_VIEW and the WebView does not navigate, and a missing handler is only
                // printed.
                if(isAppUrl(url)){
                    view.loadUrl(url);
                    return false;
                }else {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (android.content.ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                CookieManager.getInstance().setAcceptCookie(true);
                CookieManager.getInstance().acceptCookie();
                CookieManager.getInstance().flush();
            }

            // Load errors are only logged; offline handling is done by the connectivity checks,
            // not here.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                Log.v(TAG, "W error " + error.toString());
                super.onReceivedError(view, request, error);
            }
        });
        // The chrome client supplies the file chooser for upload fields and forwards page console
        // messages to the log.
        webView.setWebChromeClient(new ChromeClient());



        // The overlay WebView has no host filter: each link it follows loads inside the overlay,
        // and it gets a bridge of its own under the same name.
        WebSettings paymentWebviewSettings = paymentWebview.getSettings();
        paymentWebviewSettings.setJavaScriptEnabled(true);
        paymentWebviewSettings.setDomStorageEnabled(true);

        paymentWebview.addJavascriptInterface(new WebAppInterface(this, paymentWebview), "Android");
        paymentWebview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return false;
            }
            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });

        // The close button appears only when the open animation ends, so it is hidden here
        // together with the frame.
        paymentFrame = findViewById(R.id.paymentFrame);
        paymentFrame.setVisibility(View.GONE);
        paymentFrameBackground = findViewById(R.id.paymentFrameBackground);
        paymentFrameClose = findViewById(R.id.paymentFrameClose);
        paymentFrameClose.setVisibility(View.GONE);
        // Closing by background or button passes false, so the page is told to remove its upgrade
        // loader.
        paymentFrameBackground.setOnClickListener( (v) -> {
            closePaymentFrame(false);
        });
        paymentFrameClose.setOnClickListener( (v) -> {
            closePaymentFrame(false);
        });

        // Posting defers the first load until after onCreate has finished configuring the WebView.
        webView.post(() -> {

            String loadUrl = getWebviewUrl();
            webView.loadUrl(loadUrl);
        });

        // This only asks the page to close the call; the native teardown is done in
        // WebViewDidReceiveDestroyPeer.
        findViewById(R.id.close_call_button).setOnClickListener((v)-> {
            closeCall();
        });

        expandCallButton = findViewById(R.id.expand_call_button);
        expandCallButton.setOnClickListener((v)-> {
            expandVideo();
        });

        compressCallButton = findViewById(R.id.compress_call_button);
        compressCallButton.setOnClickListener((v)-> {
            compressVideo();
        });

        // The container starts compact, so only the expand button is visible.
        compressCallButton.setVisibility(View.GONE);

        FirebaseService = new LovemixFirebaseMessagingService();
        HuaweiService = new LovemixHuaweiMessagingService();
        // Tokens arrive as JSON with 'token' and an optional 'tokenType'; a non-empty token is
        // passed to the page's registerForAppNotifications on the WebView thread, with an empty
        // type when none was given.
        EventBus.getInstance().on("notificationsToken", new EventBusListener() {
            @Override
            public void execute(JSONObject data) {
                try {
                    String token = data.getString("token");
                    String tokenType = "";
                    if (data.has("tokenType")) {
                        tokenType = data.getString("tokenType");
                    }
                    Log.v(TAG, "gnotifications token " + token);
                    if (token.length() > 0) {
                        String theType = tokenType;
                        webView.post(new Runnable() {

                            final String js = "window.registerForAppNotifications('" + token + "', '" + theType + "')";

                            @Override
                            public void run() {
                                webView.evaluateJavascript(js, null);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        EventBus.getInstance().on("internetOnline", new EventBusListener() {
            @Override
            public void execute(JSONObject data) {
                // Acts only on an offline-to-online change: shows the splash again and reloads
                // through getWebviewUrl, which now yields the site rather than the offline page.
                if(hasInternet == false) {
                    addSplashScreen();
                    hasInternet = true;
                    webView.post(() -> {
                        String loadUrl = getWebviewUrl();
                        webView.loadUrl(loadUrl);
                    });
                }
                hasInternet = true;
            }
        });

        EventBus.getInstance().on("internetOffline", new EventBusListener() {
            @Override
            public void execute(JSONObject data) {
                // Acts only on an online-to-offline change, reloading so getWebviewUrl can pick
                // the offline asset page.
                if(hasInternet == true) {
                    hasInternet = false;
                    webView.post(() -> {
                        String loadUrl = getWebviewUrl();
                        webView.loadUrl(loadUrl);
                    });
                }
                hasInternet = false;
            }
        });
    }

    /**
     * Makes the call view fill its parent and swaps the expand and compress buttons.
     */
    public void expandVideo() {
        ViewGroup.LayoutParams lp = videosContainer.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        videosContainer.setLayoutParams(lp);

        expandCallButton.setVisibility(View.GONE);
        compressCallButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the container to 160dp converted to pixels for this screen; e.g. at density 2.0 that
     * is 320px, and at 3.0 it is 480px.
     */
    public void compressVideo() {
        ViewGroup.LayoutParams lp = videosContainer.getLayoutParams();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160,
                getResources().getDisplayMetrics());
        lp.height = px;
        videosContainer.setLayoutParams(lp);

        expandCallButton.setVisibility(View.VISIBLE);
        compressCallButton.setVisibility(View.GONE);
    }

    @Override
    public void ActivateDarkIcon() {
    }

    @Override
    public void DeactivateDarkIcon() {
    }

    /**
     * Persists 'dark' and recolours the splash now, so the next time it shows, e.g. after a
     * reconnect, it matches; DeactivateDarkMode mirrors this with the default colours.
     */
    @Override
    public void ActivateDarkMode() {
        this.app_theme = "dark";
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getString(R.string.app_theme), this.app_theme);
        editor.commit();

        View splashscreen = findViewById(R.id.splashscreen);
        ProgressBar pb = (ProgressBar) findViewById(R.id.pb);
        splashscreen.setBackgroundColor(Color.parseColor("#18191A"));
        pb.getIndeterminateDrawable().setColorFilter(Color.parseColor("#4Fffffff"), android.graphics.PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void OnTokenRefreshed(AccessToken token) {
    }

    @Override
    public void OnTokenRefreshFailed(FacebookException fbe) {
    }

    @Override
    public void DeactivateDarkMode() {
        this.app_theme = "default";
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getString(R.string.app_theme), this.app_theme);
        editor.commit();

        View splashscreen = findViewById(R.id.splashscreen);
        ProgressBar pb = (ProgressBar) findViewById(R.id.pb);
        splashscreen.setBackgroundColor(Color.parseColor("#5442A0"));
        pb.getIndeterminateDrawable().setColorFilter(Color.parseColor("#BFD9D3"), android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Returns the value of the last cookie whose text contains CookieName anywhere, or null when
     * none does. Matching is by substring, so 'id' also matches 'sessionid=abc'; the value is the
     * text between the first and second '=' of that cookie.
     */
    public String getCookie(String siteName,String CookieName){
        String CookieValue = null;

        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(siteName);
        if(cookies != null) {
            String[] cookieList=cookies.split(";");
            for (String cookie : cookieList ){
                if(cookie.contains(CookieName)){
                    String[] cookieParts=cookie.split("=");
                    CookieValue = cookieParts[1];
                }
            }
        }
        return CookieValue;
    }

    /**
     * Plays only while the activity is in the foreground and no call peer exists, so sounds do not
     * interrupt a call.
     */
    @Override
    public void WebViewDidReceivePlayNotificationSoundRequest() {
        if(mp != null && isAppActive && Peer == null)
            mp.start();
    }

    /**
     * Builds the URL actually loaded: the base (install page on first run, or the offline asset
     * page with no active network), the app query parameters, then scheme and host rewrites. It
     * also updates hasInternet, which the connectivity handlers compare against.
     */
    public String getWebviewUrl() {
        String loadUrl = webviewUrl;
        if(firstRun == true)
            loadUrl = "https://www.matchsite.example/app-installed";

        ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conMgr.getActiveNetworkInfo() == null) {
            hasInternet = false;
            loadUrl = "file:///android_asset/app_offline.html";
        } else {
            hasInternet = true;
        }

        // app_gallery is 1 only when the installer is the Huawei market and not Play.
        int is_gallery = 0;

        if(checkHuaweiServices()) {
            if (!checkPlayServices()) {
                is_gallery = 1;
            }
        }

        // appendQueryParameter encodes each value and keeps any existing query; e.g. a search page
        // base gains '?app_gallery=0&source=app&app_active=1&app_version=1.0.4&device_language=en'
        // on an English device installed from Play.
        loadUrl = Uri.parse(loadUrl).buildUpon()
                .appendQueryParameter("app_gallery", String.valueOf(is_gallery))
                .appendQueryParameter("source", "app")
                .appendQueryParameter("app_active", "1")
                .appendQueryParameter("app_version", "1.0.4")
                .appendQueryParameter("device_language", Locale.getDefault().getLanguage())
                .build().toString();

        loadUrl = loadUrl.replace("lovemix://", "https://");
        loadUrl = loadUrl.replace("/app/", "/");

        loadUrl = loadUrl.replace("https://www.partnersite.example", "https://www.matchsite.example");
        loadUrl = loadUrl.replace("https://www.matchsite-uk.example", "https://www.matchsite.example");
        loadUrl = loadUrl.replace("https://matchsite-uk.example", "https://www.matchsite.example");

        Log.v(TAG, "LOADING " + loadUrl);

        return loadUrl;
    }

    /**
     * View changes are posted to the main looper so the method works from any thread; the overlay
     * page is replaced by about:blank so it stops running. Without a result the page is told to
     * remove its upgrade loader.
     */
    public void closePaymentFrame(Boolean didReceiveResult) {
        new Handler(getMainLooper()).post(() -> {
            paymentFrameClose.setVisibility(View.GONE);
            paymentFrame.setVisibility(View.GONE);
            paymentWebview.post(() -> {
                paymentWebview.loadUrl("about:blank");
            });

            paymentFrameBackground.animate().alpha(0).setDuration(0).setListener(null);
        });
        if (!didReceiveResult) {
            sendRawDataToWebView("window.AppEventResponse('removeUpgradeLoader')");
        }
    }

    /**
     * Fades the background to half opacity and slides the WebView up from 100px over 300 ms,
     * showing the close button only when the slide ends. The load is posted to the payment WebView
     * separately: a non-null postData becomes the POST body in the platform default charset,
     * otherwise a plain GET is made.
     */
    public void showPaymentView(String url, String postData) {

        new Handler(getMainLooper()).post(() -> {

            paymentFrame.setVisibility(View.VISIBLE);

            paymentFrameBackground.setAlpha(0f);
            paymentFrameBackground.animate().alpha(0.5f).setDuration(300).setListener(null);

            paymentWebview.setTranslationY(100);
            paymentWebview.setVisibility(View.VISIBLE);
            paymentWebview.animate().translationY(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    paymentFrameClose.setVisibility(View.VISIBLE);
                }
            });
        });

        paymentWebview.post( () -> {
            if (postData != null) {
                paymentWebview.postUrl(url, postData.getBytes());
            } else {
                paymentWebview.loadUrl(url);
            }
        });
    }

    /**
     * Chooses the push provider by installer: the Play store uses Firebase, the Huawei market uses
     * its own service, and any other or absent installer gets no token.
     */
    @Override
    public void WebViewDidReceiveAgreedToNotifications() {
        Log.v(TAG, "GETTING NEW TOKEN");

        // The installer is looked up for the package name 'com.lovemix'; a null answer means no
        // installer was recorded.
        String installerPackageName = getPackageManager().getInstallerPackageName("com.lovemix");
        if (installerPackageName == null) {
            Log.v(TAG, "NULL INSTALLER -> NO PLAY AND NO HUAWEI SERVICES AVAILABLE");
        } else if(installerPackageName.contains("com.android.vending")) {
            Log.v(TAG, "PLAY SERVICES AVAILABLE, GETTING FROM FIREBASE");
            FirebaseService.getToken();
        } else if(installerPackageName.contains("com.huawei.appmarket")) {
            Log.v(TAG, "HUAWEI SERVICES AVAILABLE, GETTING FROM HUAWEI");
            HuaweiService.getToken(this);
        } else {
            Log.v(TAG, "NO PLAY AND NO HUAWEI SERVICES AVAILABLE");
        }
    }

    /**
     * Judges Play availability only by the installer package name, by substring match, without
     * querying Play services.
     */
    private boolean checkPlayServices() {
        String installerPackageName = getPackageManager().getInstallerPackageName("com.lovemix");
        if (installerPackageName == null) {
            return false;
        } else {
            return installerPackageName.contains("com.android.vending");
        }
    }

    /**
     * Same installer test as checkPlayServices, for the Huawei market.
     */
    private boolean checkHuaweiServices() {
        String installerPackageName = getPackageManager().getInstallerPackageName("com.lovemix");
        if (installerPackageName == null) {
            return false;
        } else {
            return installerPackageName.contains("com.huawei.appmarket");
        }
    }

    public void closeCall()
    {
        sendRawDataToWebView("window.AppEvent('closeActiveCall')");
    }

    /**
     * Wraps a signalling payload from the peer in a ReactEvent; data is inserted as raw
     * JavaScript, so it has to be a valid JSON expression already.
     */
    public void sendDataToWebView(final String data) {
        webView.post(new Runnable() {

            final String js = "window.ReactEvent({'type':'signal','signal':" + data + "})";

            @Override
            public void run() {

                webView.evaluateJavascript(js, null);
            }
        });
    }
    /**
     * Last known connectivity, also written by getWebviewUrl; the handlers reload only when a
     * fresh check disagrees with it.
     */
    boolean hasInternet = false;

    /**
     * Tells the page noInternet on each offline check but reloads only on a change: online to
     * offline loads the offline page, offline to online restores the splash and loads the site.
     */
    @Override
    public void WebViewDidReceiveCheckInternetConnection() {
        ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conMgr.getActiveNetworkInfo() == null) {
            sendRawDataToWebView("if (window.noInternet) { window.noInternet() }");
            if (hasInternet) {
                hasInternet = false;
                webView.post(() -> {
                    String loadUrl = getWebviewUrl();
                    webView.loadUrl(loadUrl);
                });
            }
            hasInternet = false;
        } else {
            if(!hasInternet) {
                addSplashScreen();
                hasInternet = true;
                webView.post(() -> {
                    String loadUrl = getWebviewUrl();
                    webView.loadUrl(loadUrl);
                });
            }
            hasInternet = true;
        }
    }

    @Override
    public void WebViewDidChangeLanguage(String language) {
        this.language = language;
    }

    /**
     * Runs the given JavaScript in the main WebView on its thread, so billing, SDK and bridge
     * callbacks can call it from any thread; the result is discarded and the string is run as
     * given.
     */
    public void sendRawDataToWebView(final String data) {
        webView.post(() -> {
            webView.evaluateJavascript(data, null);
        });
    }

    /**
     * The flag flips at once while the view changes are posted, so repeated calls before the post
     * runs do nothing.
     */
    public void hideVideosContainer() {
        if (shouldShowVideoContainer) {
            shouldShowVideoContainer = false;
            new Handler(getMainLooper()).post(() -> {
                videosContainer.setVisibility(View.GONE);
                local_view.setVisibility(View.GONE);
                remote_view.setVisibility(View.GONE);
            });
        }
    }

    /**
     * Only the container is shown here; the local and remote views become visible as their streams
     * arrive.
     */
    public void showVideosContainer() {
        if (!shouldShowVideoContainer) {
            shouldShowVideoContainer = true;
            new Handler(getMainLooper()).post(() -> {
                videosContainer.setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * Each call gets a fresh EGL context and SimplePeer with the converted ICE servers and the
     * local renderer; the container is shown at once while the video views stay hidden until
     * streams arrive.
     */
    @Override
    public void WebViewDidReceiveCreatePeer(Boolean initiator, JSONArray iceServers) {
        rootEglBase = EglBase.create();

        Peer = new SimplePeer(initiator, getIceServers(iceServers), rootEglBase, this, local_view, this);

        showVideosContainer();
    }

    @Override
    public void onLocalStream() {
        // Posted because the peer may report the stream from a WebRTC thread.
        new Handler(getMainLooper()).post(() -> {
            local_view.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Binds the first video track to the remote renderer through the shared EGL context, then
     * switches audio to communication mode on the speaker; the stream needs at least one video
     * track since index 0 is read.
     */
    @Override
    public void onRemoteStream(MediaStream remoteStream) {
        new Handler(getMainLooper()).post(() -> {
            remote_view.init(rootEglBase.getEglBaseContext(), null);
            remoteStream.videoTracks.get(0).addSink(remote_view);
            remote_view.setVisibility(View.VISIBLE);

            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
        });
    }

    /**
     * Each entry needs 'url', 'username' and 'credential'; an entry missing any of them is skipped
     * with a printed stack trace instead of failing the list. E.g. one full entry and one with
     * only 'url' yield a single server.
     */
    private List<PeerConnection.IceServer> getIceServers(JSONArray iceServersArr) {
        List<PeerConnection.IceServer> iceServersList = new LinkedList<>();

        for (int i=0; i<iceServersArr.length(); i++) {
            try {
                JSONObject iceServer = iceServersArr.getJSONObject(i);
                PeerConnection.IceServer server = PeerConnection.IceServer.builder(iceServer.getString("url"))
                        .setUsername(iceServer.getString("username"))
                        .setPassword(iceServer.getString("credential"))
                        .createIceServer();
                iceServersList.add(server);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return iceServersList;
    }

    /**
     * Tears down in order: hide views, reset the container height, destroy the peer and restore
     * normal audio, release the remote renderer. The audio reset runs only when a peer existed,
     * while the renderer release runs either way.
     */
    @Override
    public void WebViewDidReceiveDestroyPeer() {
        hideVideosContainer();
        new Handler(getMainLooper()).post(() -> {
            compressVideo();
        });
        if (Peer != null) {
            Peer.onDestroy();
            Peer = null;

            audioManager.abandonAudioFocus(null);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }

        if (remote_view != null) {
            remote_view.release();
        }

        if(rootEglBase != null)
        {
            rootEglBase = null;
        }
    }

    /**
     * Id of the validation photo exchange; set to an empty string after each reply.
     */
    String PendingValidationCameraPermissionId;
    /**
     * Id of the Instagram auth exchange; the reply event name carries it.
     */
    String PendingInstagramAuthId;

    /**
     * Looks up the local price currency of the 'premium1' subscription when installed from Play;
     * any other installer, or none, tells the page Play billing is unsupported and drops the
     * pending item.
     */
    public void checkCurrency() {
        String installerPackageName = getPackageManager().getInstallerPackageName("com.lovemix");
        if (installerPackageName == null) {
            Log.v(TAG, "NULL INSTALLER -> not installed from playstore, setting billing to false");
            pendingBillingItem = null;
            sendRawDataToWebView("window.toggleGooglePlayBillingSupported(false)");
            Sentry.captureMessage("[billing][check-currency] installer is not playstore or appgallery:: null");
            return;
        }
        if(installerPackageName.contains("com.android.vending")) {

            // Cleared before connecting so a checkBillingStatus finishing meanwhile does not start
            // a second lookup.
            mustCheckCurrency = false;

            if (billingClient == null) {
                billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
            }

            if (billingClient.isReady()) {
                Log.v(TAG, "[check] billing already ready");

                actuallyCheckCurrency();
            } else {

                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult playBillingResult) {

                        if (playBillingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                            Log.v(TAG, "[check] billing ready, sending payment");

                            actuallyCheckCurrency();

                        } else {
                            int responseCode = playBillingResult.getResponseCode();
                            Log.v(TAG, "[check] connection not OK. response code: " + responseCode + "; debug message: " + playBillingResult.getDebugMessage());

                            if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                                Log.v(TAG, "[check] service is actually unavailable");

                                pendingBillingItem = null;
                                billingStatus = BillingServiceStatus.NOT_AVAILABLE;
                                sendRawDataToWebView("window.toggleGooglePlayBillingSupported(false)");

                                Sentry.captureMessage("[billing][check-currency] setup interrupted due to response BillingClient.BillingResponseCode: " + responseCode);
                            }
                        }
                    }
                    @Override
                    public void onBillingServiceDisconnected() {
                        Log.v(TAG, "[check] billing service ended after check");
                    }
                });
            }
        } else {
            Log.v(TAG, "not installed from playstore, setting billing to false: " + installerPackageName);
            pendingBillingItem = null;
            sendRawDataToWebView("window.toggleGooglePlayBillingSupported(false)");
            Sentry.captureMessage("[billing][check-currency] installer not playstore or appgallery: " + installerPackageName);
        }
    }

    /**
     * Sends the currency code of the first SkuDetails to the page as 'apple-currency-code'; an
     * error or empty list sends nothing. Either way the connection is ended and billingClient
     * cleared, so a later purchase builds a new client.
     */
    public void actuallyCheckCurrency() {
        List<String> skuList = new ArrayList<> ();
        skuList.add("premium1");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            SkuDetails skuDetails = skuDetailsList.get(0);
                            Log.v(TAG, "[check]" + skuDetails.getSku() + ": " + skuDetails.getPrice() + " " + skuDetails.getPriceCurrencyCode());
                            sendRawDataToWebView("window.AppEventResponse('apple-currency-code','" + skuDetails.getPriceCurrencyCode() + "')");
                        }
                    }

                    if (billingClient != null ) {
                        billingClient.endConnection();
                    }
                    billingClient = null;
                    mustCheckCurrency = false;
                }
        );
    }

    /**
     * Marks billing PENDING and starts a connection. After setup the status becomes AVAILABLE with
     * the page told true, NOT_AVAILABLE on the two unavailability codes with the page told false,
     * or NOT_INITIALIZED for other codes so a later request retries.
     */
    public void checkBillingStatus() {
        billingStatus = BillingServiceStatus.PENDING;
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingFinishResult) {

                int responseCode = billingFinishResult.getResponseCode();

                if (responseCode !=  BillingClient.BillingResponseCode.OK) {
                    Sentry.captureMessage("[billing][check-service] setup finished with BillingClient.BillingResponseCode: " + responseCode);
                }

                if (responseCode == BillingClient.BillingResponseCode.OK) {

                    billingStatus = BillingServiceStatus.AVAILABLE;
                    sendRawDataToWebView("window.toggleGooglePlayBillingSupported(true)");

                } else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {

                    billingStatus = BillingServiceStatus.NOT_AVAILABLE;
                    sendRawDataToWebView("window.toggleGooglePlayBillingSupported(false)");

                } else {
                    billingStatus = BillingServiceStatus.NOT_INITIALIZED;
                }

                // With mustCheckCurrency set, the currency lookup runs unless billing is AVAILABLE
                // with an item waiting; e.g. a first check from page load runs checkCurrency,
                // while a check started by a purchase goes to startGooglePlayBilling and leaves
                // the lookup for later. With no item, or billing not available, the session is
                // closed and the item dropped.
                if (mustCheckCurrency && (billingStatus != BillingServiceStatus.AVAILABLE || pendingBillingItem == null)) {

                    checkCurrency();

                } else if (billingStatus == BillingServiceStatus.AVAILABLE && pendingBillingItem != null) {

                    startGooglePlayBilling();

                } else {
                    Log.v(TAG, "checking finished, ending connection");
                    pendingBillingItem = null;
                    if (billingClient != null) {
                        billingClient.endConnection();
                    }
                    billingClient = null;
                    mustCheckCurrency = false;

                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.v(TAG, "billing service ended after check");
            }
        });
    }

    /**
     * Called once the page app has loaded. It syncs the stored icon preference, then on the main
     * thread sets the status bar colour by location, starts the first billing check on 'spa',
     * records the language, opens the upgrade overlay unless upgradeRedirect is '0', and applies
     * the theme.
     */
    @Override
    public void WebViewDidLoadVue(JSONObject data) {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        String response = sharedPref.getString("app_icon", null);
        if(response == null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.app_icon), this.app_icon);
            editor.commit();
        } else {
            this.app_icon = response;
        }

        new Handler(getMainLooper()).post(() -> {

            Window window = this.getWindow();
            try {
                String location = data.getString("location");
                if (location.equals("spa")) {
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.purple));
                    if (billingStatus == BillingServiceStatus.NOT_INITIALIZED) {
                        Log.v(TAG, "DID LOAD VUE, CHECKING");
                        checkBillingStatus();
                    }
                } else if (location.equals("login")) {
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.purple_login));
                }
                language = data.getString("language");

                // A missing key throws and skips every later step in this block, e.g. no theme is
                // applied when upgradeRedirect is absent.
                String upgradeRedirect = data.getString("upgradeRedirect");
                if(!upgradeRedirect.equals("0"))
                    showPaymentView("https://www.matchsite.example/upgrade-redirect/" + upgradeRedirect, null);

                String theme = data.getString("theme");
                if(theme.equals("default")) {
                    DeactivateDarkMode();
                } else if(theme.equals("dark")) {
                    ActivateDarkMode();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        // Scheduled outside the posted block, so the splash goes away even when the page data is
        // incomplete.
        removeSplashscreen();
    }

    /**
     * Shows the splash instantly with a 0 ms animation, only if it had been removed; the flag
     * flips first so a second call does not queue it again.
     */
    public void addSplashScreen() {
        if(splashscreenRemoved) {
            splashscreenRemoved = false;
            new Handler(getMainLooper()).postDelayed(() -> {
                View splashscreen = findViewById(R.id.splashscreen);
                splashscreen.animate().alpha(1).setDuration(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        splashscreen.setVisibility(View.VISIBLE);
                    }
                });
            }, 0);
        }
    }
    /**
     * Waits 3000 ms, then fades out over 300 ms and sets GONE; the flag is set at once so later
     * calls during the delay queue nothing.
     */
    public void removeSplashscreen() {
        if(!splashscreenRemoved) {
            splashscreenRemoved = true;
            new Handler(getMainLooper()).postDelayed(() -> {
                View view = findViewById(R.id.splashscreen);
                view.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }
                });
            }, 3000);
        }
    }

    @Override
    public void WebViewDidReceiveCallStarted() {
        showVideosContainer();
    }
    @Override
    public void WebViewDidReceiveCallRejected() {
        hideVideosContainer();
    }

    /**
     * Camera first, then microphone: the camera result (request code 1) chains to
     * requireMicrophonePermission, whose result (code 2) produces the answer, and permissions
     * already granted skip straight ahead.
     */
    @Override
    public void WebViewDidReceiveRequestPermissions(String id) {
        pendingPermissionsId = id;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat
                    .requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            1);
        } else {
            requireMicrophonePermission();
        }
    }

    /**
     * Requires a peer created by WebViewDidReceiveCreatePeer, as do the answer and candidate
     * handlers below.
     */
    @Override
    public void WebViewDidReceiveOffer(SessionDescription.Type type, String offer) {
        Peer.onOfferReceived(type, offer);
    }

    @Override
    public void WebViewDidReceiveAnswer(SessionDescription.Type type, String answer) {
        Peer.onAnswerReceived(type, answer);
    }

    @Override
    public void WebViewDidReceiveIceCandidate(JSONObject candidate) {
        Peer.onCandidateReceived(candidate);
    }

    /**
     * The result comes back through callbackManager in onActivityResult and then onSuccess,
     * onCancel or onError, each tagged with this id.
     */
    @Override
    public void WebViewDidReceiveFacebookLoginRequest(String id) {
        facebookLoginId = id;

        loginManager.logInWithReadPermissions(this, facebookPermissions);
    }

    /**
     * Runs a 'me' Graph request with the current token and the requested fields; the response
     * object is inserted into the event as a raw JavaScript literal, so a failed request gives
     * result:null. A missing 'fields' key means no request is sent.
     */
    @Override
    public void WebViewDidReceiveFacebookGraphRequest(JSONObject data) {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {
                    sendRawDataToWebView("window.FacebookGraphRequestEvent({id:'" + data.getString("id") + "',data:{result:" + object + "}})");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        Bundle parameters = new Bundle();
        try {
            parameters.putString("fields", data.getString("fields"));
            request.setParameters(parameters);
            request.executeAsync();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports 'connected' with token and user id only for a current, unexpired token; otherwise
     * 'not_connected'.
     */
    @Override
    public void WebViewDidReceiveFacebookLoginStatus(JSONObject data) {
        try {
            String id = data.getString("id");

            AccessToken accessToken = AccessToken.getCurrentAccessToken();

            if(accessToken != null && !accessToken.isExpired()) {
                String token = accessToken.getToken();
                String userId = accessToken.getUserId();

                sendRawDataToWebView("window.FacebookLoginStatusEvent({id:'" + id + "',data:{status:'connected',authResponse:{accessToken:'" + token + "',userID:'" + userId + "'}}})");
            } else {
                sendRawDataToWebView("window.FacebookLoginStatusEvent({id:'" + id + "',data:{status:'not_connected'}})");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Second step of the call permission chain; its request code 2 is answered in
     * onRequestPermissionsResult.
     */
    public void requireMicrophonePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat
                    .requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                            2);
        } else {
            sendAVPermissionsResponse("allowed");
        }
    }

    /**
     * 'allowed' answers the pending permission id; 'not_allowed' and any other value hide the call
     * views and report a mediaError named NotAllowedError or unknown.
     */
    public void sendAVPermissionsResponse(String result) {
        switch (result) {
            case "allowed":
                sendRawDataToWebView("window.AppEvent('AVPermissionsGranted',{id:'" + pendingPermissionsId + "'})");
                break;
            case "not_allowed":
                hideVideosContainer();
                sendRawDataToWebView("window.AppEvent('mediaError',{name:'NotAllowedError'})");
                break;
            default:
                hideVideosContainer();
                sendRawDataToWebView("window.AppEvent('mediaError',{name:'unknown'})");
        }
    }

    /**
     * Asks for the camera under CAMERA_UPLOAD_FOR_VALIDATION; a grant leads to
     * openCameraForValidation, a refusal to a not_allowed validation error.
     */
    @Override
    public void WebViewDidReceiveValidationRequest(String id) {
        PendingValidationCameraPermissionId = id;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat
                    .requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            CAMERA_UPLOAD_FOR_VALIDATION);
        } else {
            openCameraForValidation();
        }
    }

    /**
     * Launches the camera to write a full-size photo into a temp file shared through this app's
     * FileProvider; if no camera app exists or the file cannot be made, the page gets an 'unknown'
     * validation error instead.
     */
    public void openCameraForValidation() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(TAG, "Unable to create Image File", ex);
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The file: form is kept so onActivityResult can read the photo back when the
                // camera returns no data Intent.
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(getApplicationContext(),
                                getPackageName() + ".fileprovider",
                                photoFile));
            } else {
                takePictureIntent = null;
            }
        } else {
            takePictureIntent = null;
        }

        if (takePictureIntent != null) {
            startActivityForResult(takePictureIntent, CAMERA_UPLOAD_FOR_VALIDATION);
        } else {
            sendValidationError("unknown");
        }
    }

    /**
     * Back walks the WebView history when there is any; startTracking lets a held Back reach
     * onKeyLongPress. Volume keys adjust the active stream with the system UI. Any other key, and
     * Back with no history, is consumed and shows the exit hint toast.
     */
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            event.startTracking();

            if(backLongPressed) {
                backPressed = false;
            } else {
                backPressed = true;
                backLongPressed = false;
            }
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return true;
        }
        if(keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
        {
            audioManager.adjustVolume(AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI);
            return true;
        }

        Toast toast = Toast.makeText(this, getToastText(), Toast.LENGTH_SHORT);
        toast.show();

        return true;
    }

    /**
     * English hint by default, the alternative text only when language is 'ro'.
     */
    public String getToastText() {
        String result = "Long press Back button to exit the app";
        if(language.equals("ro"))
            result = "Tine\u021bi ap\u0103sat pentru a ie\u015fi din aplica\u021bie";

        return result;
    }

    /**
     * Holding Back closes the app: the activity finishes and the process is ended at once. Other
     * long presses are consumed without action.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        //to prevent triggering default methods
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            backPressed = false;
            backLongPressed = true;
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        return true;
    }


    /**
     * Consuming the Back release keeps the default Back handling from finishing the activity, so
     * only a long press exits.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            event.startTracking();
            backPressed = true;
            backLongPressed = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Request codes: 1 is the call camera, 2 the call microphone, CAMERA_UPLOAD_FOR_VALIDATION the
     * validation photo. An empty grantResults, as when the prompt is interrupted, counts as a
     * refusal, and any other code reports an unknown media error.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requireMicrophonePermission();
                } else {
                    sendAVPermissionsResponse("not_allowed");
                }

                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendAVPermissionsResponse("allowed");
                } else {
                    sendAVPermissionsResponse("not_allowed");
                }

                break;
            case CAMERA_UPLOAD_FOR_VALIDATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCameraForValidation();
                } else {
                    sendValidationError("not_allowed");
                }

                break;
            default:
                sendAVPermissionsResponse("unknown");
        }
    }

    /**
     * Peer signalling goes to the page, which relays it to the other side.
     */
    @Override
    public void onSignal(String data) {
        sendDataToWebView(data);
    }

    /**
     * Releases the peer, the connectivity receiver and the media player before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (Peer != null) {
            Peer.onDestroy();
        }
        unregisterReceiver(internetDetect);
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }

    /**
     * Only 'not_allowed' is passed through; any other string becomes 'unknown'. The id is cleared
     * after the reply.
     */
    public void sendValidationError(String error) {
        switch (error) {
            case "not_allowed":
                sendRawDataToWebView("window.AppEventResponse('validation-response-" + PendingValidationCameraPermissionId + "', {error:'not_allowed'})");
                break;
            default:
                sendRawDataToWebView("window.AppEventResponse('validation-response-" + PendingValidationCameraPermissionId + "', {error:'unknown'})");
                break;
        }

        PendingValidationCameraPermissionId = "";
    }

    /**
     * One handler for four kinds of result: the Huawei review (logged), Facebook login through
     * callbackManager, validation photos, and the WebView file chooser. The Facebook manager is
     * given every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            Log.v(TAG, "GOT ACTIVITY RESULT FOR HUAWEI REVIEW " + resultCode);
        }

        callbackManager.onActivityResult(requestCode, resultCode, data);

        // The photo comes from the data Intent when it carries a URI, else from the temp file
        // written through EXTRA_OUTPUT; if neither is available nothing is sent.
        if (requestCode == CAMERA_UPLOAD_FOR_VALIDATION && resultCode == RESULT_OK) {
            Uri result = null;
            if (data == null) {
                if(mCameraPhotoPath != null) {
                    result = Uri.parse(mCameraPhotoPath);
                }
            } else {
                String dataString = data.getDataString();
                if (dataString != null) {
                    result = Uri.parse(dataString);
                }
            }

            if(result != null) {
                try {
                    // The image is turned upright from its EXIF orientation, then scaled to width
                    // 1000 keeping its ratio; e.g. 3000x4000 gives a ratio of 1.333 and a
                    // 1000x1333 result.
                    Bitmap bitmap = rotateImageIfRequired(this, MediaStore.Images.Media.getBitmap(getContentResolver(), result), result);

                    int originalWidth = bitmap.getWidth();
                    float ratio  = (float)bitmap.getHeight()/(float)originalWidth;
                    int newWidth = 1000;
                    int newHeight = (int)((float)newWidth * ratio);
                    Bitmap resized = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);


                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value has no effect on the output.
                    resized.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] byteArray = baos.toByteArray();
                    String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

                    // Base64.DEFAULT inserts line breaks; removing them keeps the photo inside one
                    // single-quoted JavaScript string.
                    String output = encoded.replaceAll("\n", "").replaceAll("\r", "").replaceAll(System.getProperty("line.separator"), "");
                    sendRawDataToWebView("window.AppEventResponse('validation-response-" + PendingValidationCameraPermissionId + "', {photo:'" + output + "'})");
                    PendingValidationCameraPermissionId = "";
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // Falls to the default case of sendValidationError, so the page sees
                    // 'unknown'.
                    sendValidationError("unkown");

                } catch (IOException e) {
                    e.printStackTrace();
                    sendValidationError("unknown");
                }
            }
        } else if (requestCode == CAMERA_UPLOAD_FOR_VALIDATION) {
            // A cancelled or failed camera activity also answers the page so it does not keep
            // waiting.
            sendValidationError("unknown");
        }


        // Delivers at most one URI: the picked content's URI, or the camera temp file when there
        // is no data Intent; a cancel delivers null, which the WebView takes as no file. Clearing
        // the callback lets the next chooser start fresh.
        if (requestCode == FILECHOOSER_RESULTCODE && this.mFilePathCallback != null) {
            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;

            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates an empty file in the app's external Pictures directory; createTempFile adds unique
     * digits after the timestamp prefix, so two calls in the same second still get different
     * files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(
                imageFileName,  /* prefix */
                ".png",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Reads the EXIF orientation, from the content stream on API 24 and later or from the URI path
     * before that, and rotates by 90, 180 or 270 degrees; flipped or unknown orientations are
     * returned unchanged.
     */
    private static Bitmap rotateImageIfRequired(Context context, Bitmap img, Uri selectedImage) throws IOException {

        InputStream input = context.getContentResolver().openInputStream(selectedImage);
        ExifInterface ei;
        if (Build.VERSION.SDK_INT > 23)
            ei = new ExifInterface(input);
        else
            ei = new ExifInterface(selectedImage.getPath());

        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        input.close();

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    /**
     * Creates a filtered, rotated copy and recycles the source, so callers must not use img
     * afterwards.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }

    /**
     * Any permission refused in this login, such as email, reports a 'permissions' error instead
     * of a token. In both cases a token refresh is started, answered through OnTokenRefreshed or
     * OnTokenRefreshFailed.
     */
    @Override
    public void onSuccess(LoginResult loginResult) {

        if (loginResult.getRecentlyDeniedPermissions().size() > 0) {
            sendRawDataToWebView("window.FacebookLoginEvent({id:'" + facebookLoginId + "',data:{error:'permissions'}})");
        } else {
            AccessToken accessToken = loginResult.getAccessToken();
            String token = accessToken.getToken();
            String userId = accessToken.getUserId();

            sendRawDataToWebView("window.FacebookLoginEvent({id:'" + facebookLoginId + "',data:{accessToken:'" + token + "',userID:'" + userId + "'}})");
        }
        AccessToken.refreshCurrentAccessTokenAsync(this);
    }

    @Override
    public void onCancel() {
        Log.v(TAG, "fb cancelled");
        sendRawDataToWebView("window.FacebookLoginEvent({id:'" + facebookLoginId + "',data:false})");
    }

    /**
     * An authorization error with a token present logs out and starts a fresh login with the same
     * permissions, whose result comes back through these callbacks again; other errors report
     * false.
     */
    @Override
    public void onError(FacebookException e) {
        Log.v(TAG, e.toString());

        if (e instanceof FacebookAuthorizationException) {
            if (AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();
                loginManager.logInWithReadPermissions(this, facebookPermissions);
            } else {
                sendRawDataToWebView("window.FacebookLoginEvent({id:'" + facebookLoginId + "',data:false})");
            }
        } else {
            sendRawDataToWebView("window.FacebookLoginEvent({id:'" + facebookLoginId + "',data:false})");
        }
    }

    /**
     * Declared as an inner class so it can use the activity's chooser fields, createImageFile and
     * startActivityForResult.
     */
    public class ChromeClient extends WebChromeClient {

        /**
         * Answers any earlier chooser with null, then offers the gallery picker with the camera as
         * an extra choice only when a camera app exists, a temp file was made and the camera
         * permission is granted. The title is English only when language is 'en'; the result is
         * handled in onActivityResult.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // Double check that we don't have any existing callbacks
            ValueCallback<Uri[]> currentFilePathCallback = mFilePathCallback;
            if (currentFilePathCallback != null) {
                currentFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent videoSelectionIntent = null;
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // When a camera app is available, the photo is written to a temp file
            if (takePictureIntent.resolveActivity(MainActivity.this.getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e(TAG, "Unable to create Image File", ex);
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(getApplicationContext(),
                                getPackageName() + ".fileprovider",
                                photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            // Gallery picker for images
            Intent contentSelectionIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            contentSelectionIntent.setType("image/*");

            Intent chooserIntent = null;

            // The camera is offered only when the camera permission was granted
            Intent[] intentArray = (takePictureIntent != null && (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED)
                    ? new Intent[]{takePictureIntent}
                    : new Intent[0]);

            String prompt = "Add from";
            if(!"en".equals(MainActivity.this.language))
                prompt = "Adaug\u0103 din";

            // chooserIntent -> camera + file system
            chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, prompt);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
            return true;
        }

        /**
         * These openFileChooser overloads are the hooks older WebViews call instead of
         * onShowFileChooser; this one keeps the callback and offers a gallery chooser with a
         * camera capture into a public Pictures folder.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES)
                    , "AndroidExampleFolder");
            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }

            // Create camera captured image file path and name
            File file = new File(
                    imageStorageDir + File.separator + "IMG_"
                            + String.valueOf(System.currentTimeMillis())
                            + ".png");
            mCapturedImageURI = Uri.fromFile(file);

            // Camera capture image intent
            final Intent captureIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            // Create file chooser intent
            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");

            // Set camera intent to file chooser
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS
                    , new Parcelable[] { captureIntent });

            // On select image call onActivityResult method of activity
            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);

        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);    }

        /**
         * Forwards page console output to logcat with its source and line, then lets the default
         * handling run.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.v(TAG, consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId());
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Finishes a purchase for the pending request. PURCHASED in-app items are consumed and
     * subscriptions acknowledged if they are not yet, then the page gets the purchase's original
     * JSON; PENDING sends pending:true with the purchase, and UNSPECIFIED_STATE reports
     * 'unexpected'. Each of these paths ends the session and clears the item and client.
     */
    public void handlePurchase(Purchase purchase) {

        if (pendingBillingItem == null) {
            // no page request waits for this purchase: it is left as Play delivered it
            Log.v(TAG, "purchase with no pending request " + purchase.getOriginalJson());
            return;
        }

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.v(TAG, "purchase state PURCHASED");

            // in-app purchases are consumed so they can be bought again

            if (!pendingBillingItem.isSubscription) {

                Log.v(TAG, "consuming inapp purchase");

                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                ConsumeResponseListener listener = (consumeResult, outToken) -> {
                    Log.v(TAG, "CONSUME INAPP RESULT CODE: " + consumeResult.getResponseCode() + "; DEBUG MESSAGE: " + consumeResult.getDebugMessage());
                    // Runs when the consume answers, whatever its code, and reads
                    // pendingBillingItem at that moment.
                    sendRawDataToWebView("window.AppEventResponse('googleplay-payment-result-" + pendingBillingItem.requestId + "', " + purchase.getOriginalJson() + ")");

                    if (billingClient != null ) {
                        billingClient.endConnection();
                    }
                    pendingBillingItem = null;
                    billingClient = null;
                };

                billingClient.consumeAsync(consumeParams, listener);

            } else {

                // for subs: check if already acknowledged
                // if yes, it's already satisfied so we just pass it to the webview

                if (!purchase.isAcknowledged()) {
                    Log.v(TAG, "sub purchase not acknowledged");

                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

                    // Play refunds purchases left unacknowledged, so the page is answered only
                    // after the acknowledgement call returns.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeResult -> {
                        Log.v(TAG, "CONSUME SUB RESULT CODE: " + acknowledgeResult.getResponseCode() + "; DEBUG MESSAGE: " + acknowledgeResult.getDebugMessage());
                        sendRawDataToWebView("window.AppEventResponse('googleplay-payment-result-" + pendingBillingItem.requestId + "', " + purchase.getOriginalJson() + ")");

                        if (billingClient != null ) {
                            billingClient.endConnection();
                        }
                        pendingBillingItem = null;
                        billingClient = null;
                    });

                } else {
                    sendRawDataToWebView("window.AppEventResponse('googleplay-payment-result-" + pendingBillingItem.requestId + "', " + purchase.getOriginalJson() + ")");
                    if (billingClient != null ) {
                        billingClient.endConnection();
                    }
                    pendingBillingItem = null;
                    billingClient = null;
                    Log.v(TAG, "purchase already acknowledged");

                }

            }

        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {

            // the webview is told the purchase is still pending
            sendRawDataToWebView("window.AppEventResponse('googleplay-payment-result-" + pendingBillingItem.requestId + "', { pending: true, purchase: " + purchase.getOriginalJson() + " })");
            if (billingClient != null ) {
                billingClient.endConnection();
            }
            pendingBillingItem = null;
            billingClient = null;
            Log.v(TAG, "purchase state PENDING");
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            sendRawDataToWebView("window.AppEventResponse('googleplay-payment-result-" + pendingBillingItem.requestId + "', { error: 'unexpected' })");
            if (billingClient != null ) {
                billingClient.endConnection();
            }
            pendingBillingItem = null;
            billingClient = null;
            Log.v(TAG, "purchase state UNSPECIFIED_STATE");
        }
    }
    /**
     * Only the first purchase in the list is handled. Cancellation, already-owned and every other
     * error remove the page's upgrade loader and end the billing session without a
     * googleplay-payment-result event.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null && list.size() > 0 ) {

            Purchase firstPurchase = list.get(0);
            Log.v(TAG, "here's the purchase");
            Log.v(TAG, firstPurchase.getOriginalJson());
            Log.v(TAG, "dev payload: " + firstPurchase.getDeveloperPayload());

            handlePurchase(firstPurchase);

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.v(TAG, "user cancelled");
            sendRawDataToWebView("window.AppEventResponse('removeUpgradeLoader')");

            if (billingClient != null ) {
                billingClient.endConnection();
            }
            pendingBillingItem = null;
            billingClient = null;
        } else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.v(TAG, "ALREADY OWNED");
            sendRawDataToWebView("window.AppEventResponse('removeUpgradeLoader')");

            if (billingClient != null ) {
                billingClient.endConnection();
            }
            pendingBillingItem = null;
            billingClient = null;
        } else {
            // Handle any other error codes.
            Log.v(TAG, "other error " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage() + billingResult.toString());
            sendRawDataToWebView("window.AppEventResponse('removeUpgradeLoader')");

            if (billingClient != null ) {
                billingClient.endConnection();
            }
            pendingBillingItem = null;
            billingClient = null;
        }
    }

    /**
     * Reuses the payment overlay to show the auth page and keeps the id for the reply.
     */
    @Override
    public void WebViewDidReceiveInstagramAuthRequest(JSONObject data) {
        try {
            PendingInstagramAuthId =  data.getString("id");
            showPaymentView(data.getString("url"), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The response is inserted as raw JavaScript, so it has to be a JSON expression; the overlay
     * closes with true so no removeUpgradeLoader is sent.
     */
    @Override
    public void WebViewDidReceiveInstagramAuthResponse(String response) {
        closePaymentFrame(true);
        sendRawDataToWebView("window.AppEventResponse('instagram-auth-response-" + PendingInstagramAuthId + "'," + response + ")");
    }
}

/*
 * Routes each message that page script posts to the app onto one WebViewDelegate call. postMessage
 * arrives on a background thread and hands the raw string to a Handler bound to the main looper.
 * When a WebView was supplied, its current URL must pass MainActivity.isAppUrl or the message is
 * logged and dropped. The string is then parsed and switched on its "type", and "data" is read in
 * the shape that type needs. A JSONException from parsing or from any field read is caught and
 * logged before any delegate call is made, and unknown types are only logged.
 */
package com.renrevex.lovemix;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

/**
 * The page's "Android" object. The page posts {"type": T, "data": D} as a JSON string, on a
 * background thread; each type becomes one delegate call on the main thread.
 */
public class WebAppInterface {
    private static final String TAG = "Lovemix";
    private final WebViewDelegate delegate;
    /**
     * Bound to the main looper when the object is built, so every delegate call runs on the UI
     * thread whichever thread posts.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null when the one-argument constructor is used, which turns the URL check off.
     */
    private final WebView webView;

    /**
     * With no WebView, every well-formed message reaches the delegate, whatever page sent it.
     */
    public WebAppInterface(WebViewDelegate _delegate) {
        this(_delegate, null);
    }

    /** Messages from _webView are taken only while it shows one of the app's own pages. */
    public WebAppInterface(WebViewDelegate _delegate, WebView _webView) {
        delegate = _delegate;
        webView = _webView;
    }

    /**
     * Makes the method callable from page script through the object the WebView registers.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        mainHandler.post(() -> {
            // The URL is read inside the posted task, because WebView methods belong on the UI
            // thread. It is read when the message is handled, not when it was posted, so a page
            // that has navigated away in between gets its message dropped.
            if (webView != null && !MainActivity.isAppUrl(webView.getUrl())) {
                Log.v(TAG, "dropping message from " + webView.getUrl());
                return;
            }
            try {
                handleMessage(new JSONObject(message));
            } catch (JSONException e) {
                Log.v(TAG, "dropping page message " + message, e);
            }
        });
    }

    private void handleMessage(JSONObject message) throws JSONException {
        // getString throws JSONException when "type" is absent, which the caller catches.
        String type = message.getString("type");
        switch (type) {
            case "appReviewRequest":
                delegate.WebViewDidReceiveAppReviewRequest(message.getJSONObject("data"));
                break;
            case "appUpdateRequest":
                // "data" must be an object carrying a string "url"; only that URL is passed on.
                delegate.WebViewDidReceiveAppUpdateRequest(message.getJSONObject("data").getString("url"));
                break;
            case "paymentResult":
                // Here "data" is a plain string, not an object.
                delegate.WebViewDidReceivePaymentResult(message.getString("data"));
                break;
            case "paypalPaymentRequest":
                delegate.WebViewDidReceivePaypalPaymentRequest(message.getJSONObject("data"));
                break;
            case "urlPaymentRequest":
                delegate.WebViewDidReceiveUrlPaymentRequest(message.getJSONObject("data"));
                break;
            case "paymentRequest":
                delegate.WebViewDidReceivePaymentRequest(message.getJSONObject("data"));
                break;
            case "googlePlayPaymentRequest":
                delegate.WebViewDidReceiveGooglePlayPaymentRequest(message.getJSONObject("data"));
                break;
            case "activateDarkIcon":
                delegate.ActivateDarkIcon();
                break;
            case "deactivateDarkIcon":
                delegate.DeactivateDarkIcon();
                break;
            case "activateDarkMode":
                delegate.ActivateDarkMode();
                break;
            case "deactivateDarkMode":
                delegate.DeactivateDarkMode();
                break;
            case "playNotificationSound":
                delegate.WebViewDidReceivePlayNotificationSoundRequest();
                break;
            case "agreedToNotifications":
                delegate.WebViewDidReceiveAgreedToNotifications();
                break;
            case "checkInternetConnection":
                delegate.WebViewDidReceiveCheckInternetConnection();
                break;
            case "changeLanguage":
                delegate.WebViewDidChangeLanguage(message.getString("data"));
                break;
            case "createPeer":
                JSONObject peer = message.getJSONObject("data");
                // Both fields are read before the call, so a missing one aborts with no delegate
                // call. org.json's getBoolean also accepts the strings "true" and "false".
                delegate.WebViewDidReceiveCreatePeer(peer.getBoolean("initiator"), peer.getJSONArray("iceServers"));
                break;
            case "destroyPeer":
                delegate.WebViewDidReceiveDestroyPeer();
                break;
            case "signal":
                JSONObject signal = message.getJSONObject("data");
                // A "candidate" key marks an ICE candidate; anything else is treated as a session
                // description with "type" and "sdp".
                if (signal.has("candidate")) {
                    delegate.WebViewDidReceiveIceCandidate(signal.getJSONObject("candidate"));
                } else {
                    SessionDescription.Type sdpType = SessionDescription.Type.fromCanonicalForm(signal.getString("type"));
                    // Only OFFER goes to the offer path; every other type the converter returns,
                    // such as an answer, goes to the answer path.
                    if (sdpType == SessionDescription.Type.OFFER) {
                        delegate.WebViewDidReceiveOffer(sdpType, signal.getString("sdp"));
                    } else {
                        delegate.WebViewDidReceiveAnswer(sdpType, signal.getString("sdp"));
                    }
                }
                break;
            case "didLoadVue":
                delegate.WebViewDidLoadVue(message.getJSONObject("data"));
                break;
            case "callStarted":
                delegate.WebViewDidReceiveCallStarted();
                break;
            case "callRejected":
                delegate.WebViewDidReceiveCallRejected();
                break;
            case "requestPermissions":
                delegate.WebViewDidReceiveRequestPermissions(message.getString("data"));
                break;
            case "facebookLoginRequest":
                delegate.WebViewDidReceiveFacebookLoginRequest(message.getString("data"));
                break;
            case "facebookGraphRequest":
                delegate.WebViewDidReceiveFacebookGraphRequest(message.getJSONObject("data"));
                break;
            case "facebookLoginStatus":
                delegate.WebViewDidReceiveFacebookLoginStatus(message.getJSONObject("data"));
                break;
            case "validationRequest":
                delegate.WebViewDidReceiveValidationRequest(message.getString("data"));
                break;
            case "instagramAuthRequest":
                delegate.WebViewDidReceiveInstagramAuthRequest(message.getJSONObject("data"));
                break;
            case "instagramAuthResponse":
                Object response = message.get("data");
                // Converts the response into JSON text. A string is quoted, so data "x" becomes
                // "\"x\"". An object uses its toString, so {code:'abc'} becomes {"code":"abc"}. A
                // missing "data" throws and is dropped.
                delegate.WebViewDidReceiveInstagramAuthResponse(response instanceof String ? JSONObject.quote((String) response) : response.toString());
                break;
            default:
                Log.v(TAG, "unknown page message type " + type);
        }
    }
}

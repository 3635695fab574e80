/*
 * Lists every request the page can make of the app. WebAppInterface calls exactly one of these
 * methods per recognised message type, always on the main thread, after it has pulled the
 * arguments out of the message's "data". The implementation owns all side effects; this interface
 * carries no state.
 */
package com.renrevex.lovemix;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

/**
 * What the page can ask of the app; WebAppInterface calls it on the main thread, one method per
 * message type.
 */
public interface WebViewDelegate {
    void WebViewDidReceiveAppReviewRequest(JSONObject data);
    /**
     * Receives only the "url" field of the request's data object.
     */
    void WebViewDidReceiveAppUpdateRequest(String url);
    void WebViewDidReceivePaymentResult(String message);
    void WebViewDidReceivePaypalPaymentRequest(JSONObject data);
    void WebViewDidReceiveUrlPaymentRequest(JSONObject data);
    void WebViewDidReceivePaymentRequest(JSONObject data);
    void WebViewDidReceiveGooglePlayPaymentRequest(JSONObject data);
    void ActivateDarkIcon();
    void DeactivateDarkIcon();
    void ActivateDarkMode();
    void DeactivateDarkMode();
    void WebViewDidReceivePlayNotificationSoundRequest();
    void WebViewDidReceiveAgreedToNotifications();
    void WebViewDidReceiveCheckInternetConnection();
    void WebViewDidChangeLanguage(String language);
    /**
     * Boxed Boolean, taken from the JSON "initiator" flag, next to the raw "iceServers" array.
     */
    void WebViewDidReceiveCreatePeer(Boolean initiator, JSONArray iceServers);
    void WebViewDidReceiveDestroyPeer();
    /**
     * The type is passed along with the SDP text even though it is always OFFER here.
     */
    void WebViewDidReceiveOffer(SessionDescription.Type type, String offer);
    void WebViewDidReceiveAnswer(SessionDescription.Type type, String answer);
    void WebViewDidReceiveIceCandidate(JSONObject candidate);
    void WebViewDidLoadVue(JSONObject data);
    void WebViewDidReceiveCallStarted();
    void WebViewDidReceiveCallRejected();
    void WebViewDidReceiveRequestPermissions(String id);
    void WebViewDidReceiveFacebookLoginRequest(String id);
    void WebViewDidReceiveFacebookGraphRequest(JSONObject data);
    void WebViewDidReceiveFacebookLoginStatus(JSONObject data);
    void WebViewDidReceiveValidationRequest(String id);
    void WebViewDidReceiveInstagramAuthRequest(JSONObject data);
    /**
     * Already JSON text: a quoted string or a serialised object.
     */
    void WebViewDidReceiveInstagramAuthResponse(String response);
}

/*
 * Obtains Huawei push tokens and publishes them on EventBus as notificationsToken, with token and
 * with tokenType set to huawei. Tokens arrive two ways: the service's onNewToken callback, and
 * getToken, which requests one on a new background thread. API and JSON errors are only logged.
 */
package com.renrevex.lovemix;

import android.app.Activity;
import android.util.Log;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessageService;

import org.json.JSONException;
import org.json.JSONObject;

public class LovemixHuaweiMessagingService extends HmsMessageService {
    private static final String TAG = "Lovemix";
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i(TAG, "receive token:" + token);
        Log.v(TAG, "2 got huawei token: " +token);
        JSONObject data = new JSONObject();
        try {
            data.put("token", token);
            data.put("tokenType", "huawei");
            EventBus.getInstance().emit("notificationsToken", data);
        } catch (JSONException er) {
            Log.v(TAG, "2 error sending huawei token to app " + er);
        }
    }
    /**
     * Returns at once, because the blocking token request runs on its own thread. emit is then
     * called from that thread, so EventBus listeners run there as well.
     */
    public void getToken (Activity context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = "";
                    String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
                    // Null and empty results are both dropped without emitting anything.
                    if (token == null) {
                        Log.v(TAG, "huawei token null, ignoring...");
                        return;
                    } else if (token.isEmpty()) {
                        Log.v(TAG, "2 huawei token null, ignoring...");
                        return;
                    }
                    Log.v(TAG, "got huawei token: " + token);
                    JSONObject data = new JSONObject();
                    try {
                        data.put("token", token);
                        data.put("tokenType", "huawei");
                        EventBus.getInstance().emit("notificationsToken", data);
                    } catch (JSONException er) {
                        Log.v(TAG, "error sending huawei token to app " + er);
                    }
                } catch (ApiException e) {
                    Log.v(TAG, "error getting huawei token " + e);
                }
            }
        }.start();
    }

}

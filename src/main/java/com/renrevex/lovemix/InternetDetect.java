/*
 * Broadcast receiver that turns connectivity broadcasts into EventBus events. It emits
 * internetOffline when there is no active network and internetOnline otherwise, each with an empty
 * JSON object.
 */
package com.renrevex.lovemix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONObject;

public class InternetDetect extends BroadcastReceiver {
    private final static String TAG = "Lovemix";
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        Log.v(TAG, "CHECK INTERNET");
        // Only a null active network counts as offline, because any non-null network info is
        // reported as online without further checks.
        if (activeNetwork == null) {
            // is offline
            Log.v(TAG, "OFFLINE");
            EventBus.getInstance().emit("internetOffline", new JSONObject());
        } else {
            Log.v(TAG, "ONLINE");
            EventBus.getInstance().emit("internetOnline", new JSONObject());
        }
    }
}

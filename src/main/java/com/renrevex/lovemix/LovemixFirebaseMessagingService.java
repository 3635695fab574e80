/*
 * Requests the Firebase instance ID token and publishes it on EventBus as notificationsToken, with
 * a single token field. The request is asynchronous, so the result is handled in a completion
 * callback. A failed task or a JSON error only logs.
 */
package com.renrevex.lovemix;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONException;
import org.json.JSONObject;

public class LovemixFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "Lovemix";
    public void getToken() {
        Log.v(TAG, "getting token");
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // On failure nothing is emitted, so listeners get no event at all.
                if (!task.isSuccessful()) {
                    Log.v(TAG, "getInstanceId failed", task.getException());
                    return;
                }
                String token = task.getResult().getToken();
                JSONObject data = new JSONObject();
                try {
                    // Only token is set here; unlike the Huawei service, no tokenType field is
                    // added.
                    data.put("token", token);
                    EventBus.getInstance().emit("notificationsToken", data);
                } catch (JSONException er) {
                    er.printStackTrace();
                }
            }
        });
    }
}

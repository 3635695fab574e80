// Stand-in for Huawei push: no push service serves a token here, so this install's token is
// made once at random and kept in the app's SharedPreferences.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hms.common.ApiException;

import java.util.UUID;

public final class HmsInstanceId {
    private static final String PREFS = "hms_instance_id_standin";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context.getApplicationContext());
    }

    public String getToken(String appId, String scope) throws ApiException {
        synchronized (HmsInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                if (!prefs.edit().putString(KEY_TOKEN, token).commit()) {
                    throw new ApiException("Could not store the token");
                }
            }
            return token;
        }
    }
}

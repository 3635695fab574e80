// Stand-in for the Facebook SDK sign-in: a "me" request answered from the token alone.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Makes no network call; every answer is built on the device from the token.
 */
public final class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    /** Answers on the main thread; the user's id is all the profile the stand-in has. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null) {
                    callback.onCompleted(null,
                            new GraphResponse(null, new FacebookException("No access token")));
                    return;
                }
                JSONObject object = new JSONObject();
                String fields = parameters.getString("fields");
                List<String> wanted = fields == null ? null : Arrays.asList(fields.split("\\s*,\\s*"));
                try {
                    // A fields list that leaves out id gives an empty object here; no other
                    // requested field is ever filled in.
                    if (wanted == null || wanted.contains("id")) {
                        object.put("id", accessToken.getUserId());
                    }
                } catch (JSONException e) {
                    callback.onCompleted(null, new GraphResponse(null, new FacebookException(e.toString())));
                    return;
                }
                callback.onCompleted(object, new GraphResponse(object, null));
            }
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}

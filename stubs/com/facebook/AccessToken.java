// Stand-in for the Facebook SDK sign-in: the signed-in user's token, kept for the process.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public final class AccessToken {
    private static volatile AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    /** A stand-in token keeps no expiry. */
    public boolean isExpired() {
        return false;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /** There is no server to refresh with: answers with the current token, on the main thread. */
    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = current;
                if (token != null) {
                    callback.OnTokenRefreshed(token);
                } else {
                    callback.OnTokenRefreshFailed(new FacebookException("No current access token"));
                }
            }
        });
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }
}

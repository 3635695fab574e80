// Stand-in for the Facebook SDK sign-in: asks for a sign-in screen and reads its result.
// No sign-in screen exists here; only a result delivered to the activity (e.g. by a test) signs in.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public final class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    /** Requested permissions (string array list) on the sign-in intent. */
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    /** Result extras: token and user id (with RESULT_OK), denied permissions (string array list). */
    public static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    public static final String EXTRA_DENIED_PERMISSIONS = "com.facebook.login.DENIED_PERMISSIONS";
    /** Result extra: an error message; its presence makes the result an error. */
    public static final String EXTRA_ERROR = "com.facebook.login.ERROR";

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, new CallbackManager() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                deliver(resultCode, data, callback);
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS,
                new ArrayList<>(permissions != null ? permissions : new ArrayList<String>()));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * The SDK's logOut also clears the current Profile; this one only drops the token.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (data != null && data.hasExtra(EXTRA_ERROR)) {
            callback.onError(new FacebookAuthorizationException(String.valueOf(data.getStringExtra(EXTRA_ERROR))));
            return;
        }
        String token = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;
        String userId = data != null ? data.getStringExtra(EXTRA_USER_ID) : null;
        if (resultCode != Activity.RESULT_OK || token == null || userId == null) {
            callback.onCancel();
            return;
        }
        List<String> denied = data.getStringArrayListExtra(EXTRA_DENIED_PERMISSIONS);
        AccessToken accessToken = new AccessToken(token, userId);
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken,
                denied != null ? new HashSet<>(denied) : new HashSet<String>()));
    }
}

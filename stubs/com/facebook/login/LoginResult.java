// Stand-in for the Facebook SDK sign-in: the result of a successful sign-in.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public final class LoginResult {
    private final AccessToken accessToken;
    private final Set<String> deniedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> deniedPermissions) {
        this.accessToken = accessToken;
        this.deniedPermissions = deniedPermissions;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Set<String> getRecentlyDeniedPermissions() {
        return deniedPermissions;
    }
}

// Stand-in for the Facebook SDK sign-in: an error reported by the sign-in screen.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}

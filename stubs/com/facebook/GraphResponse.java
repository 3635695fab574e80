// Stand-in for the Facebook SDK sign-in: the answer to a GraphRequest.
package com.facebook;

import org.json.JSONObject;

/**
 * Unlike the SDK's GraphResponse, this offers no getters for the object or the error.
 */
public final class GraphResponse {
    private final JSONObject object;
    private final FacebookException error;

    public GraphResponse(JSONObject object, FacebookException error) {
        this.object = object;
        this.error = error;
    }
}

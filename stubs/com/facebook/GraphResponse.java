package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph response: the JSON body the Graph stand-in answered, or,
 * for a request that failed, no body and the error.
 */
public class GraphResponse {
    private final JSONObject body;
    private final FacebookRequestError error;

    public GraphResponse(JSONObject body, FacebookRequestError error) {
        this.body = body;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return body;
    }

    public FacebookRequestError getError() {
        return error;
    }
}

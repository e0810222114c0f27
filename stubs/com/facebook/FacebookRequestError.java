package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's request error: the error body the Graph stand-in answered.
 */
public class FacebookRequestError {
    private final JSONObject requestResultBody;

    public FacebookRequestError(JSONObject requestResultBody) {
        this.requestResultBody = requestResultBody;
    }

    public JSONObject getRequestResultBody() {
        return requestResultBody;
    }
}

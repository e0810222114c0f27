package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph response: the JSON body the Graph stand-in answered.
 */
public class GraphResponse {
    private final JSONObject body;

    public GraphResponse(JSONObject body) {
        this.body = body;
    }

    public JSONObject getJSONObject() {
        return body;
    }
}

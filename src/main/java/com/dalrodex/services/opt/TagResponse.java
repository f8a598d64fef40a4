/*
 * Reads the status boolean from the JSON text; a missing or non-boolean status throws
 * JSONException from the constructor.
 */
package com.dalrodex.services.opt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The subscription server's answer to a tag: {"status": true|false}.
 */
public class TagResponse {

    private final boolean mStatus;

    TagResponse(String json) throws JSONException {
        mStatus = new JSONObject(json).getBoolean("status");
    }

    public boolean getStatus() {
        return mStatus;
    }
}

// Stand-in for an Optimove push message (not served here): its data is the JSON the push carried.
package com.optimove.android.optimobile;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {
    private final JSONObject _data;

    public PushMessage(String data) {
        JSONObject json;
        try {
            json = new JSONObject(data == null ? "{}" : data);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        _data = json;
    }

    public JSONObject getData() {
        return _data;
    }
}

// Stand-in for Firebase's push message (not served here): the data is the string extras of the
// message intent.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> _data = new HashMap<String, String>();

    public RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            if (extras.get(key) instanceof String) {
                _data.put(key, extras.getString(key));
            }
        }
    }

    public Map<String, String> getData() {
        return _data;
    }
}

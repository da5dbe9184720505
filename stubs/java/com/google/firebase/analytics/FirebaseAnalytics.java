// Stand-in for Firebase Analytics (not served here): it sends nothing and keeps each logged event.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics _instance = new FirebaseAnalytics();
    // every event as "name key=value ...", in the order logged
    public static final List<String> loggedEvents = new ArrayList<String>();
    public boolean collectionEnabled;
    public String currentScreen;

    public static FirebaseAnalytics getInstance(Context context) {
        return _instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        currentScreen = screenName;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder event = new StringBuilder(name);
        for (String key : new TreeSet<String>(params.keySet())) {
            event.append(' ').append(key).append('=').append(params.get(key));
        }
        loggedEvents.add(event.toString());
    }
}

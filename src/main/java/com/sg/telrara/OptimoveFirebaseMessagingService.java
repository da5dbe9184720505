/*
 * When a push notification is opened, reads its screenName data field and stores it under
 * deepLinkScreenName, the key MainActivity reads and clears on resume to load that screen.
 */
package com.sg.telrara;

import android.content.Context;
import android.content.SharedPreferences;

import com.optimove.android.optimobile.PushBroadcastReceiver;
import com.optimove.android.optimobile.PushMessage;

import org.json.JSONException;

public class OptimoveFirebaseMessagingService extends PushBroadcastReceiver {

    public SharedPreferences sharedpreferences;
    public String mypreference = "sg_lottery";

    @Override
    protected void onPushOpened(Context context, PushMessage pushMessage) {
        super.onPushOpened(context, pushMessage);

        // A payload without screenName throws JSONException, so nothing is stored and no deep link
        // follows.
        try {
            String screenName = pushMessage.getData().getString("screenName");
            sharedpreferences = context.getSharedPreferences(mypreference, Context.MODE_PRIVATE);
            sharedpreferences.edit().putString("deepLinkScreenName", screenName).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

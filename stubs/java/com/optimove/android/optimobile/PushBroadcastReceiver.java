// Stand-in for Optimove's push receiver (not served here): a broadcast ACTION_PUSH_OPENED with the
// push's JSON in EXTRA_PUSH_DATA reaches onPushOpened, whose default opens the app's launcher.
package com.optimove.android.optimobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH_OPENED = "com.optimove.android.optimobile.push.action.OPENED";
    public static final String EXTRA_PUSH_DATA = "com.optimove.android.optimobile.push.DATA";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_PUSH_OPENED.equals(intent.getAction())) {
            onPushOpened(context, new PushMessage(intent.getStringExtra(EXTRA_PUSH_DATA)));
        }
    }

    protected void onPushOpened(Context context, PushMessage pushMessage) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }
}

// Stand-in for the Facebook SDK (not served here): it only notes that it was started.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static boolean initialized;

    public static void sdkInitialize(Context applicationContext) {
        initialized = true;
    }
}

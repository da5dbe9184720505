// Stand-in for AdWords usage reporting (not served here): it sends nothing and keeps the id.
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsAutomatedUsageReporter {
    public static String conversionId;

    public static void enableAutomatedUsageReporting(Context context, String id) {
        conversionId = id;
    }
}

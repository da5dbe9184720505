// Stand-in for AdWords conversion tracking (not served here): it sends nothing and keeps each
// report as "id/label/value".
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdWordsConversionReporter {
    public static final List<String> reports = new ArrayList<String>();

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        reports.add(conversionId + "/" + label + "/" + value);
    }
}

// Stand-in for the camera barcode scanner (a device that isn't here): it shows what it was asked to
// scan for and ends as cancelled; a scan's result is what its caller receives as this activity's
// result, with the extras "result" and "format".
package com.barcodescanner;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Camera stand-in\nformats: " + getIntent().getStringArrayListExtra("formats"));
        setContentView(text);
        setResult(RESULT_CANCELED);
    }
}

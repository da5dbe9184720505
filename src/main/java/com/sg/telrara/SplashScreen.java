/*
 * Shows the splash layout for two seconds, then starts MainActivity and finishes itself. The wait
 * is posted on each resume and cancelled on each pause, so leaving early and coming back restarts
 * the full two seconds.
 */
package com.sg.telrara;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.teldefen.mdimobilelib.views.splashscreen.MdiSplashScreen;

public class SplashScreen extends MdiSplashScreen {

    // runs the wait below; leaving the splash drops it
    private final Handler _handler = new Handler();

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash_screen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // When the activity is brought to the front of an existing task, it finishes at once
        // instead of showing the splash again.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        _handler.postDelayed(new Runnable() {
            public void run() {
                startNextActivity();
                finish();
            }
        }, 2000);
    }

    @Override
    public void onPause() {
        super.onPause();
        _handler.removeCallbacksAndMessages(null);
    }

    private void startNextActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
}

/*
 * Base activity for splash screens: onCreate shows the layout resource whose id the subclass
 * returns from getLayoutId.
 */
package com.teldefen.mdimobilelib.views.splashscreen;

import android.app.Activity;
import android.os.Bundle;

public abstract class MdiSplashScreen extends Activity {
	private static final String TAG = "MdiSplashScreen";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
	}

	public abstract int getLayoutId();
}

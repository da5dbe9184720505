/*
 * Checks what a fresh launch of MainActivity sets up and when the in-app update flow starts. The
 * first test reads the web view's URL, user agent, DOM storage and cookie, the custom action bar,
 * the location permission request and the Cordova plugin. It then relaunches in a new simulated
 * process to see the home page. The second test uses the update manager's availability flag and
 * its list of started flows. It shows that the first launch asks for no update, while a later
 * launch and each permission answer do when one is available.
 */
package com.teldefen.mdinativeshelllib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.sg.telrara.MainActivity;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.util.Arrays;
import java.util.Collections;

import org.apache.cordova.plugin.SgiNativeShellCordovaPlugin;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen and the update check. */
@RunWith(RobolectricTestRunner.class)
public class ShellStartTest extends ShellTestSupport {

    @Before
    public void setUp() throws Exception {
        ShellTestSupport.freshProcess();
    }

    @Test
    public void mainScreenShowsTheConfiguredWebViewAndBar() throws Exception {
        MainActivity main = ShellTestSupport.launch().get();
        NativeShellAppModel model = NativeShellAppModel.getSharedInstance();

        // The very first start shows the welcome page; the firstLaunch flag set then sends later
        // starts to home.
        assertEquals("http://127.0.0.1:18765/welcome", ShellTestSupport.lastUrl(main));
        String suffix = model.getData().child("customUserAgent").text("suffix");
        // The user agent ends with app name, package, version, the Mdi Native Shell marker and the
        // config's suffix.
        assertTrue(main._webView.getSettings().getUserAgentString().endsWith(" TelraRa com.sg.telrara v2.4.0 Mdi Native Shell " + suffix));
        assertTrue(main._webView.getSettings().getDomStorageEnabled());
        assertEquals("appType=android", CookieManager.getInstance().getCookie("http://127.0.0.1:18765/home"));

        // The reveal menu's bar is installed as the action bar's custom view.
        assertSame(main._revealMenu.customActionBar, main.getActionBar().getCustomView());
        assertEquals("TelraRa", main._revealMenu.customActionBarTextView.getText().toString());
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(main._webView.getCordovaWebView().getPluginManager().getPlugin("SgiNativeShellCordovaPlugin") instanceof SgiNativeShellCordovaPlugin);

        // the next start of the app shows the home page
        ShellTestSupport.freshProcess();
        assertEquals("http://127.0.0.1:18765/home", ShellTestSupport.lastUrl(ShellTestSupport.launch().get()));
    }

    @Test
    public void laterLaunchesAndThePermissionAnswerAskTheStore() throws Exception {
        AppUpdateManager.setUpdateAvailable(true);
        MainActivity first = ShellTestSupport.launch().get();
        // After the first launch firstLaunch is false, and no update flow was started during it.
        assertFalse(first.getSharedPreferences(first.mypreference, 0).getBoolean("firstLaunch", true));
        assertTrue(AppUpdateManager.startedFlows.isEmpty());

        ShellTestSupport.freshProcess();
        AppUpdateManager.setUpdateAvailable(true);
        MainActivity second = ShellTestSupport.launch().get();
        // On the second launch an available update starts one immediate flow.
        assertEquals(Collections.singletonList(AppUpdateType.IMMEDIATE), AppUpdateManager.startedFlows);

        AppUpdateManager.setUpdateAvailable(false);
        // A permission answer checks again for an update; with none available the flow count stays
        // at 1.
        second.onRequestPermissionsResult(200, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShellTestSupport.idle();
        assertEquals(1, AppUpdateManager.startedFlows.size());

        AppUpdateManager.setUpdateAvailable(true);
        // Even an answer with no permissions checks again and starts a second flow when an update
        // is available.
        second.onRequestPermissionsResult(200, new String[0], new int[0]);
        ShellTestSupport.idle();
        assertEquals(2, AppUpdateManager.startedFlows.size());
    }
}

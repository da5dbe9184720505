/*
 * Hosts the native shell's web view and adds app behaviour around its lifecycle. onCreate tunes
 * the web view and requests location permissions. The permission result runs an update check, and
 * so does every shell-ready callback after the first launch. Each resume reports activity to the
 * Facebook and Google Ads SDKs. It also consumes a deep-link screen name left in preferences under
 * the key the push receiver writes. When the shell model reaches the logged-in state, the player
 * card id from the shared auth cookie becomes the Optimove user id.
 */
package com.sg.telrara;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;

import androidx.core.app.ActivityCompat;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.teldefen.mdimobilelib.IMdiWebViewInterface;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdinativeshelllib.INativeShellAppDelegate;
import com.teldefen.mdinativeshelllib.NativeShellActivity;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;
import com.optimove.android.Optimove;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends NativeShellActivity implements IMdiWebViewInterface, INativeShellAppDelegate{

    public final String TAG = this.getClass().toString();
    private static final int PERMISSION_REQUEST = 200;

    /**
     * Registers this activity as its own shell delegate, so the shell calls the delegate methods
     * below on it.
     */
    public MainActivity() {
        _appDelegate = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets the web view load some HTTP content inside HTTPS pages; the
            // setting exists only from API 21, hence the version check.
            _webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        _webView.getSettings().setDomStorageEnabled(true);
        _webView.getSettings().setLoadsImagesAutomatically(true);
        _webView.clearCache(true);

        // The answer arrives in onRequestPermissionsResult, which runs the update check whether or
        // not permission was granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST);
    }

    @Override
    public void onStop() {
        super.onStop();

        MdiUtils.log(this, "onStop() called in " + TAG);
    }

    @Override
    public void onNativeShellReady(NativeShellActivity mainActivity) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        // The flag defaults to true when absent, so the first run only records that it happened
        // and later ready callbacks run the update check.
        if (sharedPreferences.getBoolean("firstLaunch", true)) {
            sharedPreferences.edit().putBoolean("firstLaunch", false).apply();
        } else {
            Log.d("debug","Else of AppUpdate");
            checkForAppUpdate();
        }
    }

    @Override
    public void onNativeShellPause(NativeShellActivity mainActivity) {

    }

    @Override
    public void onNativeShellResume(NativeShellActivity mainActivity) {

    }

    @Override
    public String getAppName(NativeShellAppModel model) {
        return "SgiNativeShellTestApp";
    }

    @Override
    public boolean shouldEnableDebugView() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("debug","Else of onRequestPermissionsResult");
        checkForAppUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplicationContext());
        AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(getApplicationContext(), "989141392");
        AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "989141392",
                "7AwVCO2WsVwQkLPU1wM", "0", false);

        String linkNameToLoad = sharedpreferences.getString("deepLinkScreenName", "");
        // The name is consumed once: the key is removed with a synchronous commit before loading,
        // so later resumes do not load it again, and a name with no matching URI loads nothing.
        if(linkNameToLoad != null && !linkNameToLoad.isEmpty()) {
            sharedpreferences.edit().remove("deepLinkScreenName").commit();
            String uriToLoad = _getUriFromLinkName(linkNameToLoad);
            if(uriToLoad != null)
                _loadUriInWebView(uriToLoad);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(getApplicationContext());
    }

    @Override
    public void stateChanged(NativeShellAppModel appModel) {
        super.stateChanged(appModel);

        // Only the logged-in state with a named shared auth cookie sets the Optimove user id;
        // other states leave it unchanged.
        if (appModel.getSharedAuthCookieName() != null
                && appModel.getSharedAuthCookieName().length() > 0
                && appModel.getState().equals("loggedIn")) {
            String cookies = appModel.getCookies(null);
            String cookieString;
            String[] cookiesSplit;
            String finalPlayerCardId;

            // Pass the PlayerCardId from the shared auth cookie to Optimove
            String[] multipleCookies = cookies.split(";");
            for (String cookie : multipleCookies) {
                // Entries are trimmed and split on '='; the -1 limit keeps an empty value, so
                // "Auth=" gives ["Auth", ""]. Only the first matching cookie is used, since both
                // paths below return.
                cookiesSplit = cookie.trim().split("=", -1);
                if (cookiesSplit[0].equals(appModel.getSharedAuthCookieName())) {
                    try {
                        // The value is URL-decoded and parsed as JSON; malformed JSON or a missing
                        // PlayerCardId key goes to the catch and is only logged.
                        cookieString = URLDecoder.decode(cookiesSplit[1], StandardCharsets.UTF_8.name());
                        JSONObject cookieJsonObject = new JSONObject(cookieString);
                        finalPlayerCardId = cookieJsonObject.getString("PlayerCardId");
                        Optimove.getInstance().setUserId(finalPlayerCardId);
                        return;
                    } catch (JSONException | UnsupportedEncodingException e) {
                        MdiUtils.log(this, "stateChanged");
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }
    }
}

/*
 * Works the web view client of a launched MainActivity directly. A page load is simulated by
 * calling onPageStarted and then onPageFinished. Link handling is tested through
 * shouldOverrideUrlLoading, whose true result means the app took the URL. Results come from the
 * model's login state, cookies, dialogs, started activities, the web view's last URL and script,
 * and the local test server's request record. Auto-auth is followed from form capture through the
 * bridge to stored form data and a login request at the trigger URI, and also alone with an
 * MdiAutoAuth built from given config.
 */
package com.teldefen.mdinativeshelllib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewClient;

import com.androidquery.util.XmlDom;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.optimove.android.Optimove;
import com.sg.telrara.MainActivity;
import com.teldefen.mdimobilelib.autoauth.MdiAutoAuth;
import com.teldefen.mdimobilelib.thirdparty.SecurePreferences;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Login state, web view links and auto-auth. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest extends ShellTestSupport {
    /**
     * The local test server's base, the host and port the config's links point at.
     */
    private static final String SITE = "http://127.0.0.1:18765";
    private MainActivity _main;
    private WebViewClient _client;
    private NativeShellAppModel _model;

    @Before
    public void setUp() throws Exception {
        ShellTestSupport.freshProcess();
        _main = ShellTestSupport.launch().get();
        // The client comes from the web view's shadow so tests can call its callbacks themselves.
        _client = shadowOf(_main._webView).getWebViewClient();
        _model = NativeShellAppModel.getSharedInstance();
    }

    /**
     * Calls start and then finish for one URL and idles, so work posted from those callbacks runs
     * before any check.
     */
    private void _pageLoad(String url) {
        _client.onPageStarted(_main._webView, url, null);
        _client.onPageFinished(_main._webView, url);
        ShellTestSupport.idle();
    }

    @Test
    public void theAuthCookieDecidesTheLoginState() throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        // An SGAUTH cookie marks the session as logged in; the URL-encoded SGPLAYER JSON supplies
        // PC-7, which is handed on as the user id.
        cookies.setCookie(SITE + "/home", "SGAUTH=abc");
        cookies.setCookie(SITE + "/home", "SGPLAYER=" + URLEncoder.encode("{\"PlayerCardId\":\"PC-7\"}", "UTF-8"));
        _pageLoad(SITE + "/account");
        // The state is read from the cookies at page finish, and the menu follows it.
        assertEquals("loggedIn", _model.getState());
        assertEquals("PC-7", Optimove.getInstance().userId);
        assertTrue(menuLabels(_main).containsAll(Arrays.asList("My Account", "Log Out")));

        // the browser drops the auth cookie when it expires
        cookies.removeAllCookies(null);
        // Only appType is put back, so the next load finds no auth cookie.
        cookies.setCookie(SITE + "/home", "appType=android");
        _pageLoad(SITE + "/home");
        assertEquals("loggedOut", _model.getState());
        assertTrue(menuLabels(_main).contains("Log In"));

        // a shared auth cookie without a value hands on no user id
        cookies.setCookie(SITE + "/home", "SGAUTH=def");
        cookies.setCookie(SITE + "/home", "SGPLAYER=");
        _pageLoad(SITE + "/account");
        assertEquals("loggedIn", _model.getState());
    }

    @Test
    public void redirectsLeaveTheAppAfterConfirmation() {
        // The leave-app dialog takes its title from the sg_lottery preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("sg_lottery", 0).edit().putString("leave_app_title", "Leaving TelraRa").commit();
        // True means the web view does not load the rules page itself; confirming opens
        // SITE/terms#draw with ACTION_VIEW, the target the config gives for it.
        assertTrue(_client.shouldOverrideUrlLoading(_main._webView, SITE + "/rules/draw"));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Leaving TelraRa", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShellTestSupport.idle();
        Intent opened = shadowOf(_main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(SITE + "/terms#draw", opened.getDataString());

        // noPopUp opens the app's own URI at once
        ShadowDialog.reset();
        String store = "https://play.google.com/store/apps/details?id=com.sg.other";
        assertTrue(_client.shouldOverrideUrlLoading(_main._webView, store));
        assertNull(ShadowDialog.getLatestDialog());
        // The activity is started from the application, not from the main activity, with the store
        // URI as its data.
        assertEquals(store, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // other pages stay in the web view
        assertFalse(_client.shouldOverrideUrlLoading(_main._webView, SITE + "/results"));
    }

    @Test
    public void commandsAssetsCookiesErrorsAndCordovaJs() {
        assertTrue(_client.shouldOverrideUrlLoading(_main._webView, "eitcommand://RESULTS"));
        assertEquals(SITE + "/results", ShellTestSupport.lastUrl(_main));
        assertTrue(_client.shouldOverrideUrlLoading(_main._webView, "sgi://showDebugMenu"));
        assertEquals(DebugInfoActivity.class.getName(), shadowOf(_main).getNextStartedActivity().getComponent().getClassName());

        // A bare file name is loaded from the app's assets.
        _main._loadUriInWebView("offline.html");
        assertEquals("file:///android_asset/offline.html", ShellTestSupport.lastUrl(_main));

        // the config's cookies are set once for each new domain
        _main._loadUriInWebView("http://localhost:18765/news");
        assertEquals("appType=android", CookieManager.getInstance().getCookie("http://localhost:18765/news"));
        // With the cookies cleared, a second URI on the same domain gets nothing set again,
        // showing cookies are set only once per domain.
        CookieManager.getInstance().removeAllCookies(null);
        _main._loadUriInWebView("http://localhost:18765/other");
        assertNull(CookieManager.getInstance().getCookie("http://localhost:18765/other"));

        _pageLoad(SITE + "/results");
        // At page finish the client injects script that mentions cordova through a javascript:
        // URL.
        assertTrue(shadowOf(_main._webView).getLastEvaluatedJavascript().startsWith("javascript:"));
        assertTrue(shadowOf(_main._webView).getLastEvaluatedJavascript().contains("cordova"));

        _client.onPageStarted(_main._webView, SITE + "/results", null);
        // Error code -1 with ERR_CACHE_MISS shows no dialog, while a refused connection shows one
        // Application Error dialog.
        _client.onReceivedError(_main._webView, -1, "net::ERR_CACHE_MISS", SITE + "/results");
        ShellTestSupport.idle();
        assertNull(ShadowDialog.getLatestDialog());
        _client.onReceivedError(_main._webView, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", SITE + "/results");
        ShellTestSupport.idle();
        assertEquals("Application Error", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void savedLoginFormDataLogsInAtTheTrigger() throws Exception {
        // the menu's Log In opens the login page, which (here with a trailing slash) gets the form-capture script
        _main.buttonEngaged(_main._revealMenu, "LOGIN", "Log In");
        // The capture script is loaded as a javascript: URL, so the last URL holds the call into
        // the bridge.
        _pageLoad(ShellTestSupport.lastUrl(_main) + "/");
        assertTrue(ShellTestSupport.lastUrl(_main).contains("window.MdiAutoAuth.processFormData(data)"));

        // Robolectric's web view reports the script as its URL; a real one still shows the login page
        _main._webView.loadUrl(SITE + "/login");
        // The bridge registered under the name MdiAutoAuth takes the form as one string;
        // setAccessible allows the reflective call even if the bridge's class is not public.
        Object bridge = shadowOf(_main._webView).getJavascriptInterface("MdiAutoAuth");
        Method processFormData = bridge.getClass().getMethod("processFormData", String.class);
        processFormData.setAccessible(true);
        // The string keeps an entry with an empty name and is stored unchanged.
        String formData = "&username=player&password=winner&token=old&=Log in";
        processFormData.invoke(bridge, formData);
        ShellTestSupport.idle();
        // Captured credentials are stored per realm under a key built from the realm name's
        // hashCode, here for Players.
        String bucket = "MdiCredentialsData:" + "Players".hashCode();
        assertEquals(formData, new SecurePreferences(_main).getString(bucket, null));
        // The raw secure_prefs values must not show the password in plain text.
        assertFalse(_main.getSharedPreferences("secure_prefs", 0).getAll().values().toString().contains("winner"));

        // The trigger URI starts auto-login, and the app takes the load; the wait ends on the
        // success event.
        assertTrue(_client.shouldOverrideUrlLoading(_main._webView, SITE + "/login?app=1"));
        ShellTestSupport.idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return FirebaseAnalytics.loggedEvents.contains("Auto Auth Auto_AuthSuccess=Success");
            }
        });
        assertEquals(SITE + "/account", ShellTestSupport.lastUrl(_main));
        assertTrue(CookieManager.getInstance().getCookie(SITE + "/home").contains("SGAUTH="));
        // The second /login request is the auto-login, carrying the captured username.
        assertEquals(2, ShellTestSupport.server.requestsTo("/login").size());
        assertEquals("player", ShellTestSupport.server.requestsTo("/login").get(1).params.get("username"));

        // a second try for the same URI is skipped
        assertFalse(_client.shouldOverrideUrlLoading(_main._webView, SITE + "/login?app=1"));
        assertEquals(2, ShellTestSupport.server.requestsTo("/login").size());
    }

    @Test
    public void basicAuthChallengesAreAnsweredForUrisUnderTheDomain() {
        final String[] answer = new String[2];
        // Records the credentials the client passes to proceed.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String userName, String password) {
                answer[0] = userName;
                answer[1] = password;
            }
        };
        _main._webView.loadUrl(SITE + "/secure/page");
        // A challenge from the site's host for a URI under the configured secure path is answered
        // with the config's user and password.
        _client.onReceivedHttpAuthRequest(_main._webView, handler, "127.0.0.1", "Restricted");
        assertEquals("telrara", answer[0]);
        assertEquals("config-pass", answer[1]);

        // a challenge from another host gets no credentials and is cancelled
        answer[0] = null;
        final boolean[] cancelled = new boolean[1];
        HttpAuthHandler other = new HttpAuthHandler() {
            @Override
            public void proceed(String userName, String password) {
                answer[0] = userName;
            }

            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // A different host gets cancel, never proceed.
        _client.onReceivedHttpAuthRequest(_main._webView, other, "cdn.example", "Restricted");
        assertNull(answer[0]);
        assertTrue(cancelled[0]);

        // A separate MdiAutoAuth with the same config shows the path rule: /secure and /secure
        // with a query match, but /securex and /home do not.
        MdiAutoAuth autoAuth = new MdiAutoAuth();
        autoAuth.init(_main._webViewController, _model.getData(), _main._webView);
        assertEquals("telrara", autoAuth.getBasicAuthDetailsForUrl(SITE + "/secure").get("userName"));
        assertEquals("telrara", autoAuth.getBasicAuthDetailsForUrl(SITE + "/secure?x=1").get("userName"));
        assertNull(autoAuth.getBasicAuthDetailsForUrl(SITE + "/securex"));
        assertNull(autoAuth.getBasicAuthDetailsForUrl(SITE + "/home"));

        // without a config there is nothing to log in to
        MdiAutoAuth unconfigured = new MdiAutoAuth();
        // With a null config, scanRequest turns down the trigger URI.
        unconfigured.init(_main._webViewController, null, _main._webView);
        assertFalse(unconfigured.scanRequest(SITE + "/login?app=1"));
    }

    @Test
    public void aFailedPrefetchLetsLaterAutoLoginsRun() throws Exception {
        // A formAuth domain whose token is prefetched from the welcome page between the quoted
        // start and end markers.
        XmlDom config = new XmlDom("<config><domain type=\"formAuth\"><loginBaseUri>" + SITE + "/welcome</loginBaseUri><realm>Plain</realm>"
                + "<loginParams><param name=\"token\" prefetch=\"true\" startMarker=\"name=&quot;token&quot; value=&quot;\" endMarker=\"&quot;\">token</param>"
                + "</loginParams></domain></config>");
        final XmlDom domain = config.tag("domain");
        final MdiAutoAuth autoAuth = new MdiAutoAuth();
        autoAuth.init(_main._webViewController, config, _main._webView);
        // Credentials are gathered directly, so the trigger can fire without the bridge.
        autoAuth._gatherCredentialsForDomain(domain, "&username=player");
        // the page has no token to prefetch
        assertTrue(autoAuth.scanRequest(SITE + "/welcome"));
        // once it has failed, credentials captured later are tried at the next trigger
        ShellTestSupport.idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Each poll feeds new credentials and scans again. The wait ends once a scan is
                // accepted after the failed prefetch, or fails after the support class's 10 s
                // limit.
                autoAuth._gatherCredentialsForDomain(domain, "&username=other");
                return autoAuth.scanRequest(SITE + "/welcome");
            }
        });
    }
}

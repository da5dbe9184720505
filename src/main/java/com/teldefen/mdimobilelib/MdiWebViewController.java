/*
 * Drives a Cordova system web view for the native shell. The constructor sets rendering, caching,
 * zoom and the shared cookie manager; configure() then builds the URI translator, the auto-auth
 * helper, the custom cookie list and the user agent from the XML config. loadUrl and
 * shouldOverrideUrlLoading both pass each URI through the translator first. External URIs go to
 * another app or to a confirmation dialog, and command schemes become delegate calls. The
 * requestStatus string is shared by onPageStarted, onReceivedError and onPageFinished, so that
 * only a load that finishes without error injects the Cordova script and reports success.
 */
package com.teldefen.mdimobilelib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.autoauth.IMdiAutoAuthDelegate;
import com.teldefen.mdimobilelib.autoauth.MdiAutoAuth;
import com.teldefen.mdimobilelib.uritranslator.MdiUriTranslator;
import com.teldefen.mdimobilelib.uritranslator.MdiUriTranslatorResult;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MdiWebViewController extends SystemWebViewClient implements IMdiAutoAuthDelegate {

    private SystemWebView _webView;
    private MdiUriTranslator _uriTranslator;
    private IMdiWebViewInterface _delegate;

    private MdiAutoAuth _autoAuth;
    private XmlDom _xmlData;
    /**
     * Domains that have already received the custom cookies. configure() resets this list, so with
     * one configuration each domain gets the cookies at most once.
     */
    private List<String> _processedCookieDomains;
    /**
     * One "name=value" string for each cookie node in the config, set by _setCustomCookies on
     * every new domain.
     */
    private List<String> _customCookies;
    /**
     * Cached "javascript:" URL holding the contents of cordova.android.js, read from assets on the
     * first successful page finish.
     */
    private String _cordovaJs;
    private String orgUserAgent;

    private CookieManager _cookieManager;
    /**
     * Load state: "idle", "loading" or "error". It moves to "loading" on page start, to "error" on
     * a reported error, and back to "idle" on finish, command or external hand-off.
     */
    private String requestStatus;

    private Context context;
    private boolean launchingExternalApp;
    /**
     * Parts of the last PDF URL parsed in shouldOverrideUrlLoading, used to rebuild that URL with
     * credentials.
     */
    String uriProtocol, uriAuthority, uriPath;
    /**
     * Set by getAppPackageName, which the five-argument constructor calls last;
     * shouldOverrideUrlLoading unboxes it for PDF URLs.
     */
    public Boolean isSCELLottery;

    /**
     * Initializes only the superclass; the fields that the other methods use are set by the
     * five-argument constructor.
     */
    public MdiWebViewController(SystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

   public MdiWebViewController(SystemWebViewEngine cordovaWebViewEngine,
                               SystemWebView webView,
                               IMdiWebViewInterface delegate,
                               XmlDom xmlData,
                               Context applicationContext) {

       super(cordovaWebViewEngine);

       MdiUtils.log("MdiNativeShell","--- MDI Mobile API v1.0.29 ---");

        _delegate = delegate;
        _webView = webView;

        // Use software rendering on Android 4.2.2.
        if (android.os.Build.VERSION.RELEASE.equals("4.2.2")) {
            _webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, the cache is bypassed, so every load is fetched from the network.
            _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setGeolocationEnabled(true);

        // Init shared cookie manager
        CookieSyncManager.createInstance(_webView.getContext());
        // The process-wide cookie manager, so clearCookies and the custom cookies affect every web
        // view in the app.
        _cookieManager = CookieManager.getInstance();

        // context must be assigned before configure(), because the URI translator is built with
        // it, and before getAppPackageName, which reads its package name.
        context = applicationContext;

        this.configure(xmlData);

        requestStatus = "idle";
        getAppPackageName();
    }

    public void clearCookies() {        
        _cookieManager.removeAllCookie();
    }
    
    /**
     * Can be called again to switch configurations: it rebuilds the translator and auto-auth and
     * empties the processed-domain list, so the new cookies are applied on the next load of each
     * domain. A cookie node with name "a" and value "1" becomes "a=1".
     */
    public void configure(XmlDom xmlData) {
        _xmlData = xmlData;
        _uriTranslator = new MdiUriTranslator(xmlData.child("redirects"), context);
        _autoAuth = new MdiAutoAuth();
        _autoAuth.init(this, _xmlData, _webView);
        _processedCookieDomains = new Vector<String>();
        List<XmlDom> cookieNodes = _xmlData.tags("cookie");
        _customCookies = new Vector<String>();
        for (XmlDom curNode : cookieNodes) {
            _customCookies.add(curNode.text("name") + "=" + curNode.text("value"));
        }
        setUserAgentString();
    }

    /**
     * Builds "<original UA>< prefix >pkg vVersion Mdi Native Shell< suffix>". For example, prefix
     * "P", suffix "S", package "x.y" and version "2.0" give "<UA> P x.y v2.0 Mdi Native Shell S".
     * An empty prefix leaves a single space, and a failed package lookup leaves only "Mdi Native
     * Shell".
     */
    private void setUserAgentString() {

        String appName = "Mdi Native Shell";

        try {
            String versionName = _webView.getContext().getPackageManager().getPackageInfo(_webView.getContext().getPackageName(), 0).versionName;
            appName = _webView.getContext().getPackageName() + " v" + versionName + " " + appName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        XmlDom userAgentNode = _xmlData.child("customUserAgent");
        String prefix = "";
        String suffix = "";

        if (userAgentNode != null) {
            prefix = userAgentNode.text("prefix");
            if (prefix == null) {
                prefix = "";
            }

            suffix = userAgentNode.text("suffix");
            if (suffix == null) {
                suffix = "";
            }
        }

        if (!suffix.equals("")) {
            suffix = " " + suffix;
        }

        if (!prefix.equals("")) {
            prefix = " " + prefix + " ";
        } else {
            prefix = " ";
        }

        // The web view's own user agent, taken before the first config's prefix and name are added.
        if (orgUserAgent == null) {
            orgUserAgent = _webView.getSettings().getUserAgentString().split(" Mdi Native Shell")[0];
        }

        String mdiUserAgent = orgUserAgent + prefix + appName + suffix;

        _webView.getSettings().setUserAgentString(mdiUserAgent);
    }

    public void clearAutoAuthCredentials() {
        _autoAuth.clearAllCredentials();
    }

    /**
     * External URIs never reach the web view; they are launched directly or confirmed through a
     * dialog.
     */
    public void loadUrl(String uri) {
        MdiUriTranslatorResult scanResult = _uriTranslator.translateUri(uri);

        if (scanResult.shouldOpenExternally) {
            if (scanResult.launchingNoPopUpExternalApp) {
                launchExternalApp(uri);
            } else {
                _askUserToOpenExternalUri(scanResult.translatedUri);
            }
            return;
        }

        if (Uri.parse(uri).getScheme() == null) {
            uri = "file:///android_asset/" + uri;
        }

        // Headers identifying the native app
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("CAppName", "NCELNative");
        headerMap.put("CAppVers", "1.0.2");
        headerMap.put("CAppOs", "And");

        // Cookies are set before the load so that the first request already carries them.
        _setCustomCookies(uri);
        // Only that one package sends the app headers, through WebView.loadUrl; other apps load
        // through Cordova without the extra headers.
        if (_webView.getContext().getPackageName().equalsIgnoreCase("com.teldefen.ncel")) {
            _webView.loadUrl(uri, headerMap);
        } else {
             _webView.getCordovaWebView().loadUrl(uri);
        }

    }

    /**
     * If the domain cannot be parsed, it stays null and no cookies are set.
     */
    private void _setCustomCookies(String uri) {
        String domain = null;
        try {
            domain = MdiUtils.getDomainName(uri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (domain != null && !_processedCookieDomains.contains(domain)) {
            _processedCookieDomains.add(domain);
            for (String curCookie: _customCookies) {
                 _cookieManager.setCookie(domain, curCookie);
            }
        }
    }

    public void hide() {
        _webView.setVisibility(View.INVISIBLE);
    }

    public void show() {
        _webView.setVisibility(View.VISIBLE);
    }

    public void remove() {
        _webView.setVisibility(View.GONE);
    }

    public void onPageStarted(WebView webView, String url, Bitmap bp) {
        super.onPageStarted(webView, url, bp);
        MdiUtils.log(this, "onPageStarted");
        requestStatus = "loading";
        _delegate.onPageLoadStarted(this, url);
    }

    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

        // "net::ERR_CACHE_MISS" is not treated as a load error.
        if(description.equals("net::ERR_CACHE_MISS")){
            return;
        }

        super.onReceivedError(webView, errorCode, description, failingUrl);
        requestStatus = "error";
        _delegate.onError(this, errorCode, description, failingUrl);
    }

    /**
     * Sequence start → finish: "loading" becomes "idle", then the script is injected, the delegate
     * is told and auto-auth scans the page. Sequence start → error → finish: "error" becomes
     * "idle" and nothing else happens.
     */
    public void onPageFinished(WebView webView, String url) {

        // Pages finishing while no load of ours is in progress are ignored.
        if (requestStatus.equals("idle")) {
            return;
        }

        super.onPageFinished(webView, url);
        MdiUtils.log(this, "onPageFinished");
        if (requestStatus.equals("error")) {
            MdiUtils.log(this, "received error during load.");
            requestStatus = "idle";
            return;
        }
        requestStatus = "idle";

        injectCordovaJs();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.getCookie(url);

        _delegate.onPageLoadFinished(this, url);

        // Auto-auth scans the loaded page only after the delegate has heard the page finished.
        _autoAuth.scanResponse(webView, url);
    }


    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
        // The page's URL picks the credentials only when the page is on the host that asks.
        String pageUrl = webView.getUrl();
        Map<String, String> basicAuthCredentials = pageUrl != null && host.equalsIgnoreCase(Uri.parse(pageUrl).getHost()) ? _autoAuth.getBasicAuthDetailsForUrl(pageUrl) : null;
        if (basicAuthCredentials != null) {
            httpAuthHandler.proceed(basicAuthCredentials.get("userName"), basicAuthCredentials.get("password"));
        } else {
            httpAuthHandler.cancel();
        }
    }

    
    /**
     * Checks run in order: the Cordova parent, translator external routing, command schemes,
     * auto-auth, then the delegate. Returning true stops the web view from loading the URL itself.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Give parent a chance to handle this.
        Boolean parentHandled = super.shouldOverrideUrlLoading(view, url);
        if (parentHandled) {
            return true;
        }

        // Check for external app URIs
        MdiUriTranslatorResult scanResult = _uriTranslator.translateUri(url);

        // For PDF URLs in that one app, the credential string is placed directly between "://" and
        // the authority. URL.getPath drops any query string, so only protocol, authority and path
        // carry over.
        if (scanResult.shouldOpenExternally) {
            // check to see if is it SCEL external url PDF
            if (url.contains(".pdf") && isSCELLottery) {
                String userNameAndPwd = _autoAuth._getBasicAuthCredentialsForSCELApp();
                if (userNameAndPwd != null && !userNameAndPwd.isEmpty()) {
                    try {
                        URL mUrl = new URL(url);
                        uriProtocol = mUrl.getProtocol();
                        uriAuthority = mUrl.getAuthority();
                        uriPath = mUrl.getPath();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    scanResult.translatedUri = uriProtocol + "://" + userNameAndPwd + uriAuthority + uriPath;
                }
            }
           if (scanResult.launchingNoPopUpExternalApp) {
               launchExternalApp(url);
           } else {
               _askUserToOpenExternalUri(scanResult.translatedUri);
           }
            requestStatus = "idle";
            return true;
        }

        // "eitcommand" and "sgi" schemes carry commands from the page; other URIs are handled as regular ones.
        if (Uri.parse(url).getScheme().toLowerCase(Locale.US).equals("eitcommand") |Uri.parse(url).getScheme().toLowerCase(Locale.US).equals("sgi")) {

            MdiUtils.log(this, "intercepted command from webview...");
            MdiUtils.log(url);

            String[] parts = url.split(":");
            String commandId = parts[1].substring(2); // cut forward slashes: //commandId
            String[] args = Arrays.copyOfRange(parts, 2, parts.length);
            _delegate.onCommandReceived(this, commandId, args);
            requestStatus = "idle";
            return true;

        } else {

            // Check for Basic Auth URIs
            if (_autoAuth.scanRequest(url)) {
                requestStatus = "idle";
                return true;
            } else if (_delegate.shouldOverrideUrlLoading(this, url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because context is an application context, not an activity.
     */
    public void launchExternalApp(String url) {

        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        context.startActivity(mIntent);
    }

    public void launchExternalApp(Context context, String packageName) {

        PackageManager packageManager = context.getPackageManager();

        if(isPackageInstalled(packageName, packageManager)) {
            context.startActivity(packageManager.getLaunchIntentForPackage(packageName));
            launchingExternalApp = true;
        }else{

            String extAppURL;

            try {
                // Throws when the store package is not installed, which selects the web URL.
                packageManager.getPackageInfo("com.android.vending", 0);
                extAppURL = "market://details?id=" + packageName;
            } catch (Exception e) {
                extAppURL = "https://play.google.com/store/apps/details?id=" + packageName;
            }

            Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(extAppURL));
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            context.startActivity(mIntent);
        }
    }

    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getApplicationInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Dialog title, message and cancel label come from the "sg_lottery" preferences, with built-in
     * defaults; the "Ok" label is fixed. Ok either launches or installs one of two named packages,
     * when the translator flagged an app launch, or views destUri through the web view's context.
     */
    private void _askUserToOpenExternalUri(final String destUri) {

        final MdiWebViewController me = this;
        AlertDialog.Builder alert = new AlertDialog.Builder(_webView.getContext());
        SharedPreferences settings = context.getSharedPreferences("sg_lottery", Context.MODE_PRIVATE);
        alert.setTitle(settings.getString("leave_app_title", "You are about to leave the app"));

        alert.setMessage(settings.getString("leave_app_msg", "Are you sure you want to do this?"));

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (_uriTranslator.launchingExternalApp && destUri.contains("NYLotteryApp")) {
                    launchExternalApp(context, "air.com.eprize.nylottery.app.NYLotteryApp");
                } else if (_uriTranslator.launchingExternalApp && destUri.contains("com.nyl.D3")){
                    launchExternalApp(context, "com.nyl.D3");
                } else{
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(destUri));
                    me._webView.getContext().startActivity(intent);
                }
            }
        });

        alert.setNegativeButton(settings.getString("button_cancel", "Cancel"), new DialogInterface.OnClickListener() {
            // Cancel only dismisses the dialog.
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }


    /**
     * Returning null lets the web view fetch every resource normally.
     */
    public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
        return null;
    }


    // Auto auth delegate
    public void mdiAutoAuthDidStartAuthRequest(MdiAutoAuth autoAuth) {
        MdiUtils.log(this, "mdiAutoAuthDidStartAuthRequest");
    }

    /**
     * The post-login URI goes through loadUrl, so it gets the same translation and cookies as any
     * other load, before the delegate learns that the user is logged in.
     */
    public void mdiAutoAuthDidFinishAuthRequest(MdiAutoAuth autoAuth, String responseUri) {
        MdiUtils.log(this, "mdiAutoAuthDidFinishAuthRequest");
        MdiUtils.log(responseUri);
        loadUrl(responseUri);
        _delegate.autoAuthLoggedInUser(this);
    }

    public boolean mdiAutoAuthIsUserLoggedIn() {
        return _delegate.isUserLoggedIn();
    }

    public WebView get_webView() {
        return _webView;
    }

    /**
     * evaluateJavascript is used on KitKat and later; older versions run the script as a
     * "javascript:" URL.
     */
    private void injectCordovaJs() {
        if (_cordovaJs == null) {
            _cordovaJs = "javascript:" + MdiUtils.loadTextFileFromAssets(_webView.getContext(), "cordova.android.js");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _webView.evaluateJavascript(_cordovaJs, null);
        } else {
            _webView.loadUrl(_cordovaJs);
        }
    }

    public void getAppPackageName(){

        if(context.getPackageName().equalsIgnoreCase("com.sgi.scellottery")){
            isSCELLottery = true;
        }else{
            isSCELLottery = false;
        }

    }

}

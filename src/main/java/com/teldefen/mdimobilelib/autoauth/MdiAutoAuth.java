package com.teldefen.mdimobilelib.autoauth;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.androidquery.util.XmlDom;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.thirdparty.SecurePreferences;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.AuthenticationToken;
import org.apache.cordova.engine.SystemWebView;
import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

/** This class handles auto auth for us.
 * The basic algorithm is: when we see a login page being requested, check if we have
 * auth creds for that login page's domain. If we do, make a new login request directly.
 *
 * If we don't, inject js into the login page that captures the submitted form data,
 * and store it as the credentials for that domain.
 *
 */
public class MdiAutoAuth {

    // our delegate
    private IMdiAutoAuthDelegate _delegate;

    // the webview we work on
    private SystemWebView _webView;

    // here's our data all boxed up for us
    private XmlDom _xmlData;

    // convenience property to just be a list of domain nodes
    private List<XmlDom> _domains = new ArrayList<XmlDom>();

    // the http post is a formData string. Grab this and store it
    String formData;

    // User name of the basic auth domain
    String userName;

    // Password of the basic auth domain
    String password;

    // our SharedPrefs class that we use for storage
    private SharedPreferences _sharedPrefs;

    // are we currently making a request?
    private String _phase = "idle";

    // so we don't try to log in more than once
    private String _lastAuthRequestUri;

    // the URI of the request we're currently making
    private String _curRequestUri;

    // the domain in question of the current request
    private XmlDom _curRequestDomain;

    // the params we got back from prefetching the login page
    private HashMap<String,String> _prefetchedParams;

    // the cookies we prefetched
    private List<Cookie> _prefetchedCookies;

    // aquery instance
    private AQuery _aq;

    // our own version of the bridge
    class JsObject {
        @JavascriptInterface
        public void processFormData(String data) {
            MdiAutoAuth.this.processFormData(data);
        }
    }


    /**
     * Set up
     * @param webView - the webview we work on
     * @param xmlData - all the info we need to do our thing
     */
    public void init(IMdiAutoAuthDelegate delegate, final XmlDom xmlData, SystemWebView webView) {
        _delegate = delegate;
        _sharedPrefs = new SecurePreferences(webView.getContext());
        _xmlData = xmlData;
        _webView = webView;
        _aq = new AQuery(webView.getContext());
        AQUtility.setDebug(true);

        if (_xmlData == null)
            return;

        _domains = _xmlData.tags("domain");

        _webView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        JsObject jsObject = new JsObject();
        _webView.addJavascriptInterface(jsObject, "MdiAutoAuth");

        _processBasicAuthDomains();
    } //init



    private void _processBasicAuthDomains() {
        // Go through the domains, and hand any declared as basic auth to the delegate
        for(XmlDom domain : _domains) {
            if (!domain.attr("type").toLowerCase().contains("basicauth"))
                continue;

            AuthenticationToken authToken = new AuthenticationToken();
            authToken.setUserName(domain.text("userName"));
            authToken.setPassword(domain.text("password"));
            String host = domain.text("loginBaseUri").replace("http://","").replace("https://","");
            String realm = domain.text("realm");
            _delegate.setAuthenticationToken(authToken, host, realm);
        } // for each domain
    }



    /**
     * Grab the credentials of the first basicauth domain and build a single string
     * representing them.
     * @return The username and password separated by a colon and followed by an at symbol i.e. "username:password@",
     * or null if there is no basicauth domain
     */
    public String _getBasicAuthCredentialsForSCELApp() {
        for(XmlDom domain : _domains) {
            if (domain.attr("type").toLowerCase().contains("basicauth") && domain.text("loginBaseUri") != null) {
                // return an inline string with username:password@
                userName = domain.text("userName");
                password = domain.text("password");
                return userName + ":" + password + "@";
            }
        }
        return null;
    } //_getBasicAuthCredentialsForSCELApp


    /** Scan for a login page request. If it's on the list and we have credentials, FIRE!
     * @param uri
     */
    public boolean scanRequest(String uri) {
        boolean requestHandled = false;

        // already logged in? Then there's nothing to do
        if (_delegate.mdiAutoAuthIsUserLoggedIn())
            return false;

        // is it on our list?
        for (XmlDom domain : _domains) {
            // skip basicauth domains
            if (domain.attr("type").toLowerCase().contains("basicauth"))
                continue;

            String loginUri = domain.text("loginTriggerUri");
            if (loginUri==null)
                loginUri = domain.text("loginBaseUri");
            // Does this match the domain?
            if (urlIsLoginPage(uri, loginUri)) {
                // log in.
                if (_authenticateForDomain(domain, uri))
                    requestHandled = true;
            }
        } //for domains

        return requestHandled;
    } //scanRequest

    /** Returns true if this uri equals the login page uri passed in, ignoring a trailing slash
     * @param uri
     * @param loginBaseUri
     * @return
     */
    private boolean urlIsLoginPage(String uri, String loginBaseUri) {
        // In debug builds, chop the protocol off the front of both URIs so http and https match.
        if (MdiUtils.isDebug(_aq.getContext())) {
            uri = uri.replace("https://","").replace("http://","");
            loginBaseUri = loginBaseUri.replace("https://","").replace("http://","");
        }
        // chop off a terminal slash
        if(uri.endsWith("/"))
            uri = uri.substring(0, uri.length() -1);
        if(loginBaseUri.endsWith("/"))
            loginBaseUri = loginBaseUri.substring(0, loginBaseUri.length() -1);
        return uri.equals(loginBaseUri);
    } //urlIsLoginPage


    public void scanResponse(WebView webView, String uri ) {
        if (_delegate.mdiAutoAuthIsUserLoggedIn())
            return;

        // is it on our list?
        for (XmlDom domain : _domains) {
            // skip basicauth domains
            if (domain.attr("type").toLowerCase().contains("basicauth"))
                continue;
            // Does this match the domain?
            if (urlIsLoginPage(uri, domain.text("loginBaseUri"))) {
                webView.loadUrl("javascript:(function() { " +
                        _jsFormInjectCode +
                        "})()");
                MdiUtils.log(this, "Injecting js");
            }
        } //for domains
    } //scanResponse


    // inject this js when a login page is loaded, regardless of anything else
    private final String _jsFormInjectCode = "function parseForm(event) {" +
            "    var form = this;" +
            "    if (this.tagName.toLowerCase() != 'form')" +
            "        form = this.form;" +
            "    var data = '';" +
            "    var inputs = (form || document.forms[0]).getElementsByTagName('input');" +
            "    for (var i = 0; i < inputs.length; i++) {" +
            "         var field = inputs[i];" +
            "         data += '&' + field.name + '=' + encodeURIComponent(field.value);" +
            "    }" +
            "    window.MdiAutoAuth.processFormData(data);" +
            "}" +
            "for (var form_idx = 0; form_idx < document.forms.length; ++form_idx)" +
            "    document.forms[form_idx].addEventListener('submit', parseForm, false);" +
            "var inputs = document.getElementsByTagName('input');" +
            "for (var i = 0; i < inputs.length; i++) {" +
            "    if (inputs[i].getAttribute('type') == 'button')" +
            "        inputs[i].addEventListener('click', parseForm, false);" +
            "}";


    /**
     * This is what typically comes from the js injection: the form data submitted on a
     * login page.
     * @param data
     */
    public void processFormData(String data) {
        MdiUtils.log(this, "processFormData");
        formData = data;
        // We are assuming here that the current url is the domain we want.
        _webView.post(new Runnable() {
            @Override
            public void run() {
                String domainUrl = _webView.getUrl();
                XmlDom domain = _getDomainForUrl(domainUrl);
                _gatherCredentialsForDomain(domain, formData);
            }
        });
    }


    // return a domain matching the passed url, if one exists
    private XmlDom _getDomainForUrl(String url) {
        //loop through the domains, and see if any of the loginBaseUris match
        List<XmlDom> domains = _xmlData.tags("domain");
        for (XmlDom domain : domains) {
            String loginBase = domain.text("loginBaseUri");
            if (urlIsLoginPage(url, loginBase))
                return domain;
        }
        return null;
    }



    /** Store the captured form data as the credentials for the domain, as long as every
     * non-prefetched login param is present in it.
     * @param domain
     * @param data
     */
    public void _gatherCredentialsForDomain(XmlDom domain, String data) {
        MdiUtils.log(this, "_gatherCredentialsForDomain");
        if (domain == null)
            return;

        // verify that we have data - if not, there was an issue
        if (data == null)
            return;

        // Check: make sure each non-prefetched tag is present - if one isn't, we didn't
        // get useful post data
        List<XmlDom> loginTags = domain.child("loginParams").tags("param");
        for (XmlDom paramTag : loginTags) {
            if (paramTag.attr("prefetch")=="")
                if (!data.contains(paramTag.text()))
                    return;
        }

        _lastAuthRequestUri = null;

        String bucketName = _createSharedPrefsBucketName( domain.text("realm") );

        // go ahead and set, we're ok
        _sharedPrefs.edit().putString(bucketName, data).commit();

        // just a debugging thing to let us see that we can get the saved credentials
        String savedCredentials = this._getSavedCredentialsForDomain(domain);
        Log.e("getSavedCredentials", savedCredentials != null ? "saved" : "missing");
    } //gatherCredentialsForDomain

    private String _createSharedPrefsBucketName( String realm ) {
        return "MdiCredentialsData:"+realm.hashCode();
    }

    /**
     *
     * @param domain
     * @param uri - the requested login page uri
     * @return true if we attempted to authenticate, false if we didn't really attempt to authenticate
     */
    private boolean _authenticateForDomain( XmlDom domain, String uri ) {
        MdiUtils.log(this, "_authenticateForDomain");
        MdiUtils.log(domain);

        // If there is no saved auth, we don't log in.
        if (_getSavedCredentialsForDomain(domain) == null) {
            MdiUtils.log(this, "No credentials are saved, skipping auth.");
            return false;
        }

        //chuck if we've already started a request
        if (!_phase.equals("idle")) {
            MdiUtils.log(this, "auth request is already in progress - skipping. ("+_curRequestUri+")");
            return false;
        }

        // we've already attempted to log in, so our saved password is presumably incorrect.
        if (uri == null ? _lastAuthRequestUri == null : uri.equals(_lastAuthRequestUri)) {
            MdiUtils.log("Auth for this domain attempted for second time, presuming creds failed and skiiping second attempt.");
            return false;
        }

        _lastAuthRequestUri = uri;

        //
        // All set. Do prefetch and auth
        //
        _curRequestUri = uri;
        if (MdiUtils.isDebug(_aq.getContext())) {
            _curRequestUri = _curRequestUri.replace("https://","http://");
        }

        _curRequestDomain = domain;
        _prefetchLoginPage();
        _delegate.mdiAutoAuthDidStartAuthRequest(this);
        return true;
    } //_authenticateForDomain


    /**
     * We're going to load the login page that we have a static url for.
     * Any params marked prefetch="true" are parsed out of the returned html
     * using their start and end markers.
     *
     */
    public void _prefetchLoginPage() {
        _phase = "prefetching";
        AjaxCallback<String> f = new AjaxCallback<String>();
        f.url(_curRequestUri).type(String.class).weakHandler(this, "_prefetchComplete");
        f.redirect(true);
        f.refresh(true);
        f.header("User-Agent", _webView.getSettings().getUserAgentString());
        f.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        f.header("Accept-Encoding", "gzip, deflate");
        f.header("Accept-Language", "en-US,en;q=0.5");
        f.header("Connection", "keep-alive");
        f.method(AQuery.METHOD_GET);
        // set auth if any
        BasicHandle basicAuthHandle = getBasicAuthHandleForUrl(_curRequestUri);
        if (basicAuthHandle != null)
            _aq.auth(basicAuthHandle);
        // ok, send the request
        _aq.ajax(f);
    } //_prefetchLoginPage


    /**
     * We have completed the login page get.
     * Get the params
     * @param url
     * @param html
     * @param status
     */
    public void _prefetchComplete(String url, String html, AjaxStatus status) {
        // The prefetch is over. A failed fetch, or a page without a marker, ends this attempt.
        _phase = "idle";
        if (html == null)
            return;
        // fetch the prefetch="true" params
        _prefetchedParams = new HashMap<String, String>();
        List<XmlDom> paramTags = _curRequestDomain.child("loginParams").tags("param", "prefetch", "true");
        for (XmlDom paramTag : paramTags) {
            String paramName = paramTag.attr("name");
            String startMarker = paramTag.attr("startMarker");
            String endMarker = paramTag.attr("endMarker");

            int startIdx = html.indexOf(startMarker);
            if (startIdx < 0)
                return;
            String shortened = html.substring( startIdx + startMarker.length());
            int endIdx = shortened.indexOf(endMarker);
            if (endIdx < 0)
                return;
            shortened = shortened.substring(0, endIdx);
            _prefetchedParams.put(paramName, shortened);
        }
        _prefetchedCookies = status.getCookies();
        _doAuthenticationRequest();
    } //prefetchComplete


    /**
     * After having set _curRequestUri, _curRequestDomain, _prefetchedParams and _prefetchedCookies,
     * fire the request.
     */
    public void _doAuthenticationRequest() {
        String savedCreds = _getSavedCredentialsForDomain( _curRequestDomain );
        if (savedCreds==null) {
            MdiUtils.log("No credentials are saved, skipping auth.");
            return;
        }

        _phase = "authenticating";
        Map<String,String> params = _formDataStringToParams(savedCreds);
        // if we're adding prefetched data, spin over it and add it
        if (_prefetchedParams!=null)
            for (Map.Entry<String, String> entry : _prefetchedParams.entrySet())
                params.put(entry.getKey(), entry.getValue());

        AjaxCallback<String> f = new AjaxCallback<String>();
        f.url(_curRequestUri).type(String.class).weakHandler(this, "_authRequestComplete");
        f.redirect(true);
        f.refresh(true);
        f.header("User-Agent", _webView.getSettings().getUserAgentString());
        f.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        f.header("Accept-Encoding", "gzip, deflate");
        f.header("Accept-Language", "en-US,en;q=0.5");
        f.header("Connection", "keep-alive");

        //send along all prefetched cookies because we have to
        if (_prefetchedCookies!=null)
            for (Cookie cookie : _prefetchedCookies)
                f.cookie(cookie.getName(), cookie.getValue());

        f.method(AQuery.METHOD_POST);
        f.header("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
        f.params(params);

        // set auth if any
        BasicHandle basicAuthHandle = getBasicAuthHandleForUrl(_curRequestUri);
        if (basicAuthHandle != null)
            _aq.auth(basicAuthHandle);

        // ok, send the request
        _aq.ajax(f);
    } //_doAuthenticationRequest



    public void _authRequestComplete(String url, String html, AjaxStatus status) {
        MdiUtils.log(this, "authRequestComplete");
        // DEBUG
        if (html != null)
            MdiUtils.log(this, html);
        _phase = "idle";
        _curRequestDomain = null;
        _curRequestUri = "";

        // Sync the cookies, because it's VERY likely we're going to call back to the webview
        // which still has the original cookie set.
        _syncCookies( url, status.getCookies() );
        _delegate.mdiAutoAuthDidFinishAuthRequest(this, status.getRedirect());
    } //_authRequestComplete


    /**
     * We take the cookies we got, and put them on the system webview. The URI passed
     * is what these cookies will be set for.
     *
     * @param baseUri the base uri of the site to copy these cookies to
     * @param cookies the nuggets we need to copy over
     */
    private void _syncCookies( String baseUri, List<Cookie> cookies ) {

        // if we got no cookies, we're done here
        if (cookies.isEmpty())
            return;

        //first, get the synch manager instance
        CookieSyncManager.createInstance(_aq.getContext());
        CookieManager cookieManager = CookieManager.getInstance();

        for(Cookie cookie : cookies) {
            String name = cookie.getName();
            String value = cookie.getValue();
            String domain = cookie.getDomain();
            cookieManager.setCookie(baseUri, name+"="+value+"; domain="+domain);
            CookieSyncManager.getInstance().sync();
        }
    } //_syncCookies


    /**
     * Clear all credentials for this realm
     * @param realm
     */
    public void clearCredentialsForRealm(String realm) {
        String bucketName = _createSharedPrefsBucketName( realm );
        _sharedPrefs.edit().remove( bucketName ).commit();
    }


    /**
     * Delete the saved credentials we have for the domain
     */
    public void clearAllCredentials() {
        for(int i=0; i<_domains.size(); i++) {
            XmlDom domain = _domains.get(i);
            clearCredentialsForRealm(domain.text("realm"));
        }
    }


    //
    // ===========================================================================================
    // Test Code
    //

    /**
     * Test helper: posts the form data with AsyncHttpClient and prints the result.
     * @param postData
     */
    private void _testRequest( String uri, String postData ) {
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore( _webView.getContext() );
        client.setCookieStore(myCookieStore);
        HashMap<String, String> map = _formDataStringToParams(postData);
        RequestParams rp = new RequestParams(map);

        client.post(uri, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String response) {
                System.out.println(response);
            }

            @Override
            public void onFailure(Throwable e, String response) {
                System.out.println(e);
            }

            @Override
            public void onFinish() {

            }
        });
    } //_testRequest



    /**
     * Turn a form data string into a list of name/value pairs for posting.
     * @param data
     * @return
     */
    private List<NameValuePair> _formatParamsForPost( String data ) {
        List<NameValuePair> retval = new ArrayList<NameValuePair>();

        String[] fields = data.split("\\&");
        for(String field : fields) {
            if (field.equals(""))
                continue;
            String[] pair = field.split("=");
            String name = pair[0];
            if (name.equals(""))
                continue;
            String value = "";
            if (pair.length == 2)
                value = pair[1];
            // store it
            retval.add(new BasicNameValuePair(name, value));
        }
        // done, send back the list
        return retval;
    } //_formatParamsForPost



    /**
     * get the auth credentials for the domain
     * @param domain
     * @return
     */
    private String _getSavedCredentialsForDomain( XmlDom domain ) {
        String bucketName = _createSharedPrefsBucketName( domain.text("realm") );
        return _sharedPrefs.getString(bucketName, null);
    }




    private HashMap<String, String> _formDataStringToParams( String postData ) {

        HashMap<String, String> retval = new HashMap<String, String>();
        String[] fields = postData.split("\\&");
        for (String field : fields) {
            if (field.equals("")) {
                continue;
            }
            // split it on "="
            String[] pair = field.split("=");
            if (pair.length == 0) {
                continue;
            }
            String name = URLDecoder.decode(pair[0]);
            if (name.equals("")) {
                continue;
            }
            String value = "";
            if (pair.length == 2) {
                value = URLDecoder.decode(pair[1]);
            }
            // store it
            retval.put(name, value);
        }
        // done, send back the dict
        return retval;
    }







    //
    // Some convenience methods for basicAuth
    //

    public BasicHandle getBasicAuthHandleForUrl(String uri) {
        for(XmlDom domain : _domains) {
            if (domain.attr("type").toLowerCase().contains("basicauth") && domain.text("loginBaseUri") != null) {
                if (_uriIsUnderBase(uri, domain.text("loginBaseUri"))) {
                    // we have a winner.
                    String userName = domain.text("userName");
                    String password = domain.text("password");
                    return new BasicHandle(userName, password);
                }
            }
        }
        return null;
    } //getBasicAuthHandleForUrl


    public Map<String,String> getBasicAuthDetailsForUrl(String uri) {
        for(final XmlDom domain : _domains) {
            if (domain.attr("type").toLowerCase().contains("basicauth") && domain.text("loginBaseUri") != null) {
                if (_uriIsUnderBase(uri, domain.text("loginBaseUri"))) {
                    // we have a winner.
                    final String userName = domain.text("userName");
                    final String password = domain.text("password");
                    return new HashMap<String,String>() {{
                        put("userName",userName);
                        put("password", password);
                    }};
                }
            }
        }
        return null;
    }

    // true if uri is the base uri itself or lies beneath it
    private static boolean _uriIsUnderBase(String uri, String base) {
        String u = uri.toLowerCase();
        String b = base.toLowerCase();
        if (!b.contains("://"))
            u = u.replaceFirst("^[a-z][a-z0-9+.-]*://", "");
        if (!u.startsWith(b))
            return false;
        if (u.length() == b.length() || b.endsWith("/"))
            return true;
        char next = u.charAt(b.length());
        return next == '/' || next == '?' || next == '#';
    }


} //MdiAutoAuth

package com.teldefen.mdimobilelib;

import android.app.Activity;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.thirdparty.SecurePreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SgiPushNotificationService {

    //URLs
    static String kBaseUri = "http://club.test.push.example/mobile/";
    static String kKeychainLookupName = "SgiPushNotificationService1";

    private ISgiPushNotificationServiceDelegate _delegate;

    /// the full url for the base of our services endpoint
    private String _baseUri;
    /// the registration endpoint verb, appended to _baseUri
    private String _registerVerb;
    /// the most recent device id we tried to register
    private String _lastFcmDeviceId;
    /// an instance of AQuery
    private AQuery _aq;
    /// the current UDID (or fake UDID)
    private String _deviceGuid;
    /// the activity that launched this
    private Activity _activity;
    private AjaxCallback<JSONObject> _registerDeviceCallback;
    /// an object that represents the Basic Auth login info for any domain we know about that declares it
    private BasicHandle _basicAuthHandle;
    /// our storage object
    private SecurePreferences _sharedPrefs;
    /// Has this service been disabled for this config?
    private boolean _disabled;



    /**
     * create the service (usually in onCreate);
     * @param activity - the activity that owns this webview
     * @param delegate - the object that will take action on our results
     */
    public SgiPushNotificationService(Activity activity, ISgiPushNotificationServiceDelegate delegate) {
        _delegate = delegate;
        _activity = activity;
        _aq = new AQuery(activity);
        // storage object
        _sharedPrefs = new SecurePreferences(_activity.getBaseContext());
    } //init



    /**
     * configure the service (usually in onCreate);
     * @param paramsVo - containing the following keys:
     *                 baseUri: the base for our url.
     *                 registerVerb: for registration calls, appended to baseUri.
     *                 If paramsVo is null or empty, this will be disabled, and attempts to call registerDevice
     *                 won't do anything.
     */
    public void configure( HashMap<String, String> paramsVo ) {
        MdiUtils.log(this, "configure");
        // First, check to make sure we have params
        if (paramsVo == null || paramsVo.isEmpty()) {
            _disabled = true;
            return;
        }

        // ok, set up
        _baseUri = paramsVo.get("baseUri");
        _registerVerb = paramsVo.get("registerVerb");
        AQUtility.setDebug(true);
        // get the UDID (or a fake UDID)
        _deviceGuid = _delegate.getDeviceUdid(this);
    }


    /**
     *  Attempt to register this device with the Registration service
     * @param fcmDeviceId
     */
    public void registerDevice( final String fcmDeviceId ){
        MdiUtils.log(this, "_registerDevice");

        //first, make sure we are enabled
        if (_disabled)
            return;

        _lastFcmDeviceId = fcmDeviceId;

        // set up the url. To do anything else we NEED this.
        String url = _baseUri + _registerVerb;

        // set up the post params
        Map<String,String> params = new HashMap<String,String>();
        params.put("DeviceId", _deviceGuid);
        params.put("PushToken", _lastFcmDeviceId);
        params.put("DeviceType", "1");

        // so we can reference ourselves in the following block
        final SgiPushNotificationService self = this;
        // create the callback

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json == null) {
                    MdiUtils.log(this, "SgiPushNotificationService.registerDevice: received blank JSON, treating as fail.");
                }
                String statusMessage;
                try {
                    statusMessage = json != null ? json.getString("Status") : "";
                } catch (JSONException e) {
                    e.printStackTrace();
                    statusMessage = "";
                }
                MdiUtils.log(this, "SgiPushNotificationService.registerDeviceWithBlock.registerDevice: JSON received - Status is "+statusMessage);
                if (statusMessage.equalsIgnoreCase("Ok")) {
                    Log.d("debug", "SgiPush registerDeviceSucceeded "+fcmDeviceId);
                    _delegate.registerDeviceSucceeded(self, fcmDeviceId);
                }
                else {
                    Log.d("debug", "SgiPush registerDeviceFailed ");
                    _delegate.registerDeviceFailed(self, 0, statusMessage);
                }
            }
        };
        // set the user agent, taking it from the delegate
        String userAgent = _delegate.getUserAgentString(this);
        cb.header("User-Agent", userAgent);
        MdiUtils.log(this, "Setting user agent: "+userAgent);
        // copy cookies over from the webview
        _copyCookies(cb);
        MdiUtils.log(this, "Registering app with SGI Push Service at: "+url+" with params: "+params);
        // apply Basic Auth credentials if we have any
        if(_basicAuthHandle!=null) {
            _aq.auth(_basicAuthHandle);
        }
        _aq.ajax(url, params, JSONObject.class, cb);
    } //registerDevice


    private void _copyCookies(AjaxCallback<JSONObject> cb ) {
        String cookies = _delegate.getCookies(this);
        if (cookies == null || cookies.isEmpty())
            return;
        MdiUtils.log(this, "Copied cookies from webview to our request");
        cb.header("Cookie", cookies);
    } //_copyCookies


    public String getPushToken(){
        return _lastFcmDeviceId == null ? "" : _lastFcmDeviceId;
    }

    public void setAuthCredentials(List<XmlDom> domainList){
        if (_disabled)
            return;

        BasicHandle basicAuthHandle = _basicAuthHandleForUri(_baseUri, domainList);
        if (basicAuthHandle != null)
            _basicAuthHandle = basicAuthHandle;
    }

    // the credentials of the first basic-auth domain whose loginBaseUri covers uri, else null
    static BasicHandle _basicAuthHandleForUri(String uri, List<XmlDom> domainList) {
        for(XmlDom domain : domainList) {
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


} //SgiPushNotificationService

/*
 * Registers the device with a remote gateway and then asks it for the shell's config URI,
 * reporting the result through the delegate. configure() must run first: it reads the base URI,
 * ids, shared key and storage key, or marks the service disabled when given no parameters.
 * getNativeShellConfigUri looks for a registration id, first in memory and then in
 * SecurePreferences. Without one, it POSTs /registerdevice, saves the returned id and goes on to
 * GET /uri. Requests are signed with a SHA-1 of the shared key, an id, the app id and the current
 * UTC date. A failed /uri call deletes the stored id, so the next attempt registers again.
 */
package com.teldefen.mdimobilelib;

import android.app.Activity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.teldefen.mdimobilelib.thirdparty.SecurePreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SgiMobileGatewayService {

    private ISgiMobileGatewayServiceDelegate _delegate;
    /**
     * Prefix of the preferences key under which the registration id is stored.
     */
    static String kKeychainLookupName = "SgiWebGatewayService1";

    private Activity _activity;

    private String _baseUri;
    private String _lotteryId;
    private String _appId;
    private String _sharedKey;
    /**
     * Registration id returned by the gateway, cached in memory and in secure preferences.
     */
    private String _deviceRegId;
    /**
     * Device identifier from the delegate, used to sign the registration request.
     */
    private String _deviceGuid;
    private String _saveBucketName;
    private boolean _useConfigUriRouting;

    /**
     * Set to true only by configure() with a null or empty map; callers then get a failure with
     * status 0.
     */
    private boolean _disabled;
    private SecurePreferences _sharedPrefs;
    // The async-http library keeps only a weak reference to a response handler, so the handler of
    // the request in flight is held here until its answer has been handled.
    private JsonHttpResponseHandler _responseHandler;


    public SgiMobileGatewayService(Activity activity, ISgiMobileGatewayServiceDelegate delegate) {
        _delegate = delegate;
        _activity = activity;
        _sharedPrefs = new SecurePreferences(_activity.getBaseContext());
    }

    /**
     * useConfigUriRouting is true when the key is absent, "1" or "true". Values such as "0",
     * "false" or "TRUE" turn it off, because equals is case-sensitive.
     */
    public void configure(HashMap<String,String> paramsVo) {
        MdiUtils.log(this, "configure");

        if (paramsVo == null || paramsVo.isEmpty()) {
            _disabled = true;
            return;
        }

        _baseUri = paramsVo.get("baseUri");
        _lotteryId = paramsVo.get("lotteryId");
        _appId = paramsVo.get("appId");
        _sharedKey = paramsVo.get("sharedKey");

        _saveBucketName = paramsVo.get("saveBucketName");

        String useConfigUriRoutingStrVal = paramsVo.get("useConfigUriRouting");
        _useConfigUriRouting = (useConfigUriRoutingStrVal == null ||
                useConfigUriRoutingStrVal.equals("1") ||
                useConfigUriRoutingStrVal.equals("true"));

        _deviceGuid = _delegate.getDeviceUdid();
    }

    public void getNativeShellConfigUri() {
        MdiUtils.log(this, "getNativeShellConfigUri");

        if (_disabled) {
            _delegate.getNativeShellConfigUriFailed(0, "Gateway is disabled.");
            return;
        }

        if (_isDeviceRegistered()) {
            _getNativeShellConfigUri();
        } else {
            _registerDevice();
        }
    }

    private void _getNativeShellConfigUri() {

        if (! _useConfigUriRouting) {
            MdiUtils.log(this, "skipping config uri routing, disabled.");
            _delegate.getNativeShellConfigUriFailed(0, "useConfgiUriRouting is set to false.");
            return;
        }

        String url = _baseUri + "/uri";
        HashMap<String, String> params = _buildCommonRequestParams(_deviceRegId);
        params.put("name", "Config");
        params.put("deviceRegID", _deviceRegId);
        params.remove("deviceID");

        int count = 0;
        for (Map.Entry<String,String> entry : params.entrySet()) {
            url += (count==0 ? "?" : "&") + entry.getKey() + "=" + entry.getValue();
            count++;
        }

        final SgiMobileGatewayService me = this;

        MdiUtils.log(me, "Getting config uri from SGI Gateway at: " + url + " with params: " + params);

        String userAgentString = _delegate.getUserAgentString(this);
        MdiUtils.log(this, "Setting user agent: " + userAgentString);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(userAgentString);

        client.get(url, _responseHandler = new JsonHttpResponseHandler() {

            /**
             * Fired when a request returns successfully and contains a json object at the base of the response string.
             *
             * @param response The parsed json object found in the server response (if any)
             */
            @Override
            public void onSuccess(JSONObject response) {
                me._getNativeShellConfigUriCompleted(response, 0, "");
            }

            /**
             * Fired when a request fails.
             *
             * @param statusCode 			the status code of the response
             * @param e 					the failure cause (if any)
             * @param errorResponse 		the parsed json object found in the server response (if any)
             */
            @Override
            public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
                String error = "no error message";
                try {
                    if (errorResponse != null) {
                        error = errorResponse.toString();
                    } else if (e != null) {
                        error = e.toString();
                    }
                } catch (Exception err) {}

                me._getNativeShellConfigUriCompleted(null, statusCode, error);
            }

        });
    }

    /**
     * A success without a "uri" field is reported as a failure. A request failure also removes the
     * stored registration id, so the next call registers the device again.
     */
    public void _getNativeShellConfigUriCompleted(JSONObject data, int status, String errorMsg) {

        MdiUtils.log(this, "_getNativeShellConfigUriCompleted:" + status + "\n" + data);

        if (data != null) {
            String uri;
            try {
                uri = data.getString("uri");
            } catch (JSONException e) {
                e.printStackTrace();
                _delegate.getNativeShellConfigUriFailed(status, e.toString());
                return;
            }
            MdiUtils.log(this, "getNativeShellConfigUri: Success - uri is " + uri);
            _delegate.getNativeShellConfigUriSucceeded(uri);
        } else {
            MdiUtils.log(this, "getNativeShellConfigUri failed with status: " + status + " (" + errorMsg + ")");
            _deleteLocalData();
            _delegate.getNativeShellConfigUriFailed(status, errorMsg);
        }
    }

    /**
     * Reloads the id from storage, replacing the value in memory. If none is stored, the id is
     * null and the signature is built over the text "null".
     */
    public HashMap<String,String> getDeviceInfo() {
        HashMap<String,String> result = new HashMap<String, String>();
        this._loadLocalData();
        result.put("deviceRegId", _deviceRegId);
        result.put("sig", _buildSig(_deviceRegId));
        return result;
    }

    /**
     * Returns early when disabled or already registered, so a second call cannot register twice.
     * The request is signed with the device identifier, not a registration id.
     */
    private void _registerDevice() {
        MdiUtils.log(this, "_registerDevice");

        if (_disabled) {
            return;
        }
        if (_isDeviceRegistered()) {
            return;
        }

        String url = _baseUri + "/registerdevice";

        final SgiMobileGatewayService _me = this;

        HashMap<String, String> params = _buildCommonRequestParams(_deviceGuid);
        params.put("tcAccept", "1");

        RequestParams rp = new RequestParams(params);

        MdiUtils.log(_me, "Registering app with SGI Gateway at: " + url + " with params: " + params);

        String userAgentString = _delegate.getUserAgentString(this);
        MdiUtils.log(this, "Setting user agent: " + userAgentString);
        
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(userAgentString);
        client.post(url, rp, _responseHandler = new JsonHttpResponseHandler() {

            /**
             * Fired when a request returns successfully and contains a json object at the base of the response string.
             *
             * @param response The parsed json object found in the server response (if any)
             */
            @Override
            public void onSuccess(JSONObject response) {
                _me._registerDeviceCompleted(response, 0, "");
            }

            /**
             * Fired when a request fails.
             *
             * @param statusCode 			the status code of the response
             * @param e 					the failure cause (if any)
             * @param errorResponse 		the parsed json object found in the server response (if any)
             */
            @Override
            public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {

                String error = "no error message";
                try {
                    if (errorResponse != null) {
                        error = errorResponse.toString();
                    } else if (e != null) {
                        error = e.toString();
                    }
                } catch (Exception err) {}

                _me._registerDeviceCompleted(null, statusCode, error);
            }

        });
    }

    /**
     * On success, the id is saved and the config URI is requested right away. A missing AppRegID
     * field, or a failed request that leaves the id null, is reported as a config-URI failure.
     */
    private void _registerDeviceCompleted(JSONObject data, int status, String errorMsg) {

        if (data != null) {
            try {
                _deviceRegId = data.getString("AppRegID");
            } catch (JSONException e) {
                e.printStackTrace();
                _delegate.getNativeShellConfigUriFailed(status, e.toString());
                return;
            }
            MdiUtils.log(this, "registerDevice: Success - appRegId is " + _deviceRegId);
            this._saveLocalData();
        } else {
            MdiUtils.log(this, "_registerDevice failed with status: " + status + " (" + errorMsg + ")");
        }

        if (_deviceRegId == null) {
            _delegate.getNativeShellConfigUriFailed(status, errorMsg);
        } else {
            _getNativeShellConfigUri();
        }
    }

    private HashMap<String, String> _buildCommonRequestParams(String deviceId) {

        String sig = _buildSig(deviceId);

        HashMap<String, String> result = new HashMap<String, String>();
        result.put("deviceID", deviceId);
        result.put("lotteryID", _lotteryId);
        result.put("appID", _appId);
        result.put("sig", sig);

        return result;
    }

    /**
     * The key reads "<sharedKey>:<deviceId>:<appId>:<yyyy-MM-dd in GMT>", so the signature changes
     * at midnight UTC. Null parts appear as "null".
     */
    private String _buildSig(String deviceId) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String todaysDate = formatter.format(new Date());
        String key = _sharedKey + ":" + deviceId + ":" + _appId + ":" + todaysDate;
        return MdiUtils.sha1(key);
    }

    /**
     * Checks memory first and reads storage only when no id is cached.
     */
    private boolean _isDeviceRegistered() {
        if (_deviceRegId != null) {
            return true;
        }
        _loadLocalData();
        return (_deviceRegId != null);
    }

    private void _saveLocalData() {
        String key = _getSaveBucketName();
        // commit() writes synchronously, so the id is stored before the config request starts.
        _sharedPrefs.edit().putString(key, _deviceRegId).commit();
    }

    private void _loadLocalData() {
        String key = _getSaveBucketName();
        _deviceRegId = _sharedPrefs.getString(key, null);
    }

    private void _deleteLocalData() {
        String key = _getSaveBucketName();
        _sharedPrefs.edit().remove(key).commit();
        _deviceRegId = null;
    }

    /**
     * saveBucketName "prod" gives "SgiWebGatewayService1:prod"; a missing name gives
     * "SgiWebGatewayService1:null".
     */
    private String _getSaveBucketName() {
        return kKeychainLookupName + ":" +_saveBucketName;
    }
}

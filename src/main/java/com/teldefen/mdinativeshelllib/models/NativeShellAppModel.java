/*
 * Central model for the app. It is created once, per process, by create(). It loads the XML
 * config: a downloaded config.xml when there is one, else a raw resource chosen by the delegate.
 * It also loads a static config used to configure the gateway and push services, and it acts as
 * the delegate for the dynamic config, gateway and push services. updateResources() asks the
 * gateway for a config URI, and either gateway callback hands a URI to the config service.
 * configDataUpdated() then reloads the parameters and notifies the delegate. Login state comes
 * from an auth cookie. The push token comes from Firebase and is kept in SharedPreferences beside
 * the app version code. Analytics events go to Firebase Analytics.
 */
package com.teldefen.mdinativeshelllib.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.androidquery.util.XmlDom;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.teldefen.mdimobilelib.IMdiDynamicConfigServiceDelegate;
import com.teldefen.mdimobilelib.ISgiMobileGatewayServiceDelegate;
import com.teldefen.mdimobilelib.ISgiPushNotificationServiceDelegate;
import com.teldefen.mdimobilelib.MdiDynamicConfigService;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.SgiMobileGatewayService;
import com.teldefen.mdimobilelib.SgiPushNotificationService;
import com.teldefen.mdinativeshelllib.NativeShellActivity;

import java.io.File;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.xml.sax.SAXException;

/**
 * Implements three service delegate interfaces, so the config, gateway and push services built in
 * the constructor call back into this same object.
 */
public class NativeShellAppModel implements IMdiDynamicConfigServiceDelegate, ISgiMobileGatewayServiceDelegate, ISgiPushNotificationServiceDelegate {

    /**
     * Set by the constructor to the runtime class of the activity passed to create(), so it
     * changes only when the single instance is built.
     */
    public static Class<? extends Activity> appClass;
    public static final String sgiNativeLibraryVersion = "1.0.20";

	/**
	 * Assigned inside the constructor as well as by create(); getSharedInstance() returns null
	 * until create() has run once.
	 */
	private static NativeShellAppModel _instance;
	private Activity _activity;
	private INativeShellAppModelDelegate _delegate;

    /**
     * Holds "loggedIn", "loggedOut", or whatever defaultState the config gives;
     * updateLoginStatus() only changes it while it holds one of the first two.
     */
    private String _state;
    /**
     * Taken from splashScreenTimeout in the config, or 4000 when that element is absent.
     */
    private int _splashScreenTimout;
    private XmlDom _xmlData;
    public String _ctLottertocUri;
    public Boolean _loginStatus;
    private String _authCookieName;
    private String _sharedAuthCookieName;
    /**
     * Seconds since the epoch of the last update attempt, or -1 before any; getEnvironmentInfo()
     * multiplies it by 1000 to build a Date.
     */
    private long _lastUpdate;
    /**
     * In minutes: updateResources() multiplies it by 60 before comparing it with a delta in
     * seconds; 0 disables throttling.
     */
    private int _minimumUpdateInterval;

    private XmlDom _staticXmlConfigData;
    private String _configUri;
    private String _imagesFolderUri;
    protected String _homeUri;
    protected String _firstPageUri;

    /**
     * URIs of the config that _loadParams() is replacing; both are null on the first load, which
     * skips the host comparison.
     */
    private String _oldConfigUrlString;
    private String _oldHomeUrlString;

    private Boolean _isUsingManualConfig = false;
    /**
     * Human-readable label of where the config URI came from, reported by getEnvironmentInfo().
     */
    private String _configUriSource;

    /**
     * Becomes true when a reload changes the host of the config URI or the home URI, compared
     * without regard to case.
     */
    public boolean _forceReloadOnUpdate;
    /**
     * Becomes non-null either when a stored registration id is found or when background
     * registration starts with the Firebase token.
     */
    private String _devicePushToken;
    public boolean _fcmPushTokenReg;

    public String fcmPushToken; //to be used with firebase service

    private SgiMobileGatewayService _sgiGatewayService;
    private SgiPushNotificationService _sgiPushService;
    private MdiDynamicConfigService _configService;

    private FirebaseAnalytics mFirebaseAnalytics;

    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Written by both _storeAppId() and _storeRegistrationId(), and compared with the current
     * versionCode by _isAppNewlyUpdated().
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Static, so the Play services error dialog is offered at most once per process, even across
     * instances.
     */
    private static boolean googlePlayDialogDisplayed = false;

    private CallbackContext proximityCallbackContext;
    private CallbackContext monitorCallbackContext;

    /**
     * Later calls return the existing instance and ignore their arguments, including a different
     * activity or delegate.
     */
    public static NativeShellAppModel create(Activity activity, INativeShellAppModelDelegate delegate) {
        if(_instance == null) {
            _instance = new NativeShellAppModel(activity, delegate);
        }
        return _instance;
    }

    /**
     * The order matters: the static config must exist before the services are configured, and the
     * version check must run before _storeAppId() overwrites the stored version.
     */
    private NativeShellAppModel(Activity activity, INativeShellAppModelDelegate delegate) {
        super();
        // Set before any service is built, so code reached during construction through
        // getSharedInstance() sees this object.
        _instance = this;

        _activity = activity;
        _delegate = delegate;
        _lastUpdate = -1;
        _minimumUpdateInterval = 0;
        appClass = activity.getClass();

        _configService = new MdiDynamicConfigService(_activity, this);
        _configUriSource = "Local (from current config xml)";

        _sgiGatewayService = new SgiMobileGatewayService(_activity, this);
        _sgiPushService = new SgiPushNotificationService(_activity, this);

        // The push and gateway configure calls below read from this result, so it must be loaded
        // first.
        _staticXmlConfigData = _loadStaticParams();
        _sgiPushService.configure(_extractSgiPushParams(_staticXmlConfigData));
        _sgiGatewayService.configure(_extractSgiGatewayParams(_staticXmlConfigData));

        // Must come before _storeAppId(), which writes the current versionCode; after that write
        // this check would always be false.
        if (_isAppNewlyUpdated()) {
            _appWasNewlyUpdated();
        }

        _storeAppId();
        // _state is still null here, so defaultState (or "loggedOut") applies, and no host
        // comparison runs.
        _loadParams();

        // Cleared after the first load so a fresh launch does not start with a forced reload.
        _forceReloadOnUpdate = false;

        initFirebaseAnalytics();
        sendFATrackingEvent("General","App_Launched","Launched");
        //get firebase token
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        fcmPushToken = instanceIdResult.getToken();
                        Log.d("debug","FCM newToken =="+fcmPushToken);

                        // Empty when no id was stored, when the stored id was reset, or when the
                        // app version changed; in each of those cases the device registers again
                        // with the new token.
                        String regid = _getRegistrationId();

                        if (regid.isEmpty()) {
                            MdiUtils.log("push: regId is empty - registering... ");
                            _registerInBackground();
                        }

                        else {
                            // A stored id is reused as is, even when it differs from the token
                            // just received.
                            _devicePushToken = regid;
                            MdiUtils.log("push: FCM regId already in use, no need to register (push token) = " + regid);

                        }

                    }
                });

    }

    private void initFirebaseAnalytics() {
         mFirebaseAnalytics  = FirebaseAnalytics.getInstance( _activity);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

    }

    public void sendFATrackingEvent(String category, String action, String label){
        sendFATrackingEvent(category,action,label, "None");

    }


    /**
     * The category becomes the event name and a single bundle entry maps action to label. For
     * example, ("Scanner","Scanning_Success","Success","Scanner") logs event "Scanner" with
     * Scanning_Success="Success", after setting the current screen to "Scanner".
     */
    public void sendFATrackingEvent(String category, String action, String label, String screenName){
        Log.d("debug","category=="+category+ " action event=="+action+"  label="+ label);

        Bundle bundle = new Bundle();
              bundle.putString(action, label);
        mFirebaseAnalytics.setCurrentScreen(_activity, screenName, null /* class override */);
        mFirebaseAnalytics.logEvent(category, bundle);
    }

    /**
     * The cast throws ClassCastException if the activity given to create() is not a
     * NativeShellActivity.
     */
    public NativeShellActivity getActivity() {
        return (NativeShellActivity) _activity;
    }

    @Override
    public String getUserAgentString(MdiDynamicConfigService source) {
        return getUserAgentString();
    }

    @Override
    public void configUpdateInitiated() {
        sendFATrackingEvent("DynamicConfig","Config_Update_Check_Initiated","Initiated");
    }

    @Override
    public void configUpdateFailed() {
        sendFATrackingEvent("DynamicConfig","Config_Update_Check_Failed","Failed");
    }

    @Override
    public String getUserAgentString(SgiPushNotificationService source) {
        return getUserAgentString();
    }

    @Override
    public String getUserAgentString(SgiMobileGatewayService source) {
        return getUserAgentString();
    }

    // We append the app's package name, version name and the configured prefix/suffix
    public String getUserAgentString() {
        // Everything from " Mdi Native Shell" on is cut from the delegate's base string before the
        // append string is added, so a base that already carries it does not get the tag twice.
        // For example, "Base Mdi Native Shell x" becomes "Base" plus the custom string.
        String userAgent = _delegate.getUserAgentBase(this).split(" Mdi Native Shell")[0];

        String customUserAgent = getCustomUserAgentAppendString();
        userAgent += customUserAgent;

        return userAgent;
    }

    /**
     * Builds the tag appended to the user agent, using customUserAgent in the loaded config, so
     * _xmlData must already be set. With prefix "P", suffix "S", package "com.a" and version
     * "1.2", it gives " P com.a v1.2 Mdi Native Shell S". With neither prefix nor suffix it gives
     * " com.a v1.2 Mdi Native Shell". If the package lookup fails, the name part stays "Mdi Native
     * Shell".
     */
    public String getCustomUserAgentAppendString() {
        String prefix = "";
        String libName = "Mdi Native Shell";
        String versionName = "";
        String suffix = "";
        try {
            versionName = _activity.getBaseContext().getPackageManager().getPackageInfo(_activity.getBaseContext().getPackageName(), 0).versionName;
            String appName = _activity.getBaseContext().getPackageName();
            libName = appName + " v" + versionName + " Mdi Native Shell";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        XmlDom customUserAgent = _xmlData.child("customUserAgent");
        if (customUserAgent != null) {
            prefix = customUserAgent.text("prefix");
            if (prefix == null) {
                prefix = "";
            }
            suffix = customUserAgent.text("suffix");
            if (suffix == null) {
                suffix = "";
            }
        }

        if (!prefix.equals("")) {
            prefix = " " + prefix + " ";
        }
        else {
            prefix = " ";
        }

        if (!suffix.equals("")) {
            suffix = " " + suffix;
        }

        return prefix + libName + suffix;
    }

    /**
     * Called only when the stored version differs from the current versionCode, before the first
     * _loadParams(), so that load runs after the config service's active config has been removed.
     */
    private void _appWasNewlyUpdated() {
        MdiUtils.log("NativeShellAppModel._appWasNewlyUpdated");
        _configService.removeActiveConfig();
    }

    public static NativeShellAppModel getSharedInstance() {
        return _instance;
    }

    public String getState() {
        return _state;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so the delegate hears stateChanged only on a
     * real change.
     */
    public void setState(String state) {
        if (TextUtils.equals(_state, state)) {
            return;
        }
        MdiUtils.log("NativeShellAppModel.setState");
        _state = state;
        MdiUtils.log("new state is " + _state);
        _delegate.stateChanged(this);
    }

    public String getPushToken() {
        if (_devicePushToken == null) {
            return "";
        }
        return _devicePushToken;
    }

    /**
     * Drops the active config and reloads the parameters. It then reconfigures push from the
     * static config that this reload refreshed, and clears the stored push id so the next token
     * callback registers again. Only after that is the delegate told that resources changed.
     */
    public void resetConfig() {
        _configService.removeActiveConfig();
        _loadParams();
        _sgiPushService.configure(_extractSgiPushParams(_staticXmlConfigData));
        resetPushRegistrationId();
        _delegate.resourcesUpdated(this);
    }

    public void updateFromConfig() {
        _loadParams();
        _delegate.resourcesUpdated(this);
    }

    /**
     * Reloads every parameter from the current config XML and refreshes the static config. It
     * passes domain credentials to the services and decides whether a host change forces a reload.
     * It is called by the constructor, resetConfig(), updateFromConfig() and configDataUpdated().
     */
    private void _loadParams() {
        // The values of the config being replaced, so a change of host can force a reload below.
        _oldConfigUrlString = _configUri;
        _oldHomeUrlString = _homeUri;
        _xmlData = _loadConfigData();

        MdiUtils.log(_xmlData.toString());

        _configUri = _xmlData.text("configUri");
        _imagesFolderUri = _xmlData.text("imagesFolderUri");
        _homeUri = _xmlData.text("homeUri");
        _firstPageUri = _xmlData.text("firstPageUri");
        _ctLottertocUri = _xmlData.text("tocUri");

        // State is seeded only on the first load; later reloads keep whatever state setState() or
        // updateLoginStatus() left.
        if (_state == null) {
            _state = _xmlData.text("defaultState");
            if (_state == null) {
                _state = "loggedOut";
            }
        }

        String minUpdateIntervalStr = _xmlData.text("minimumUpdateInterval");
        if (minUpdateIntervalStr == null) {
            _minimumUpdateInterval = 0;
        }
        else {
            // Integer.parseInt throws NumberFormatException if the element is present but not a
            // plain integer.
            _minimumUpdateInterval = Integer.parseInt(_xmlData.text("minimumUpdateInterval"));
        }

        _authCookieName = _xmlData.text("authCookieName");
        _sharedAuthCookieName = _xmlData.text("sharedAuthCookieName");

        _staticXmlConfigData = _loadStaticParams();
        _gatherAuthCredentialsForWebServices();

        if ((_oldConfigUrlString != null) && (_oldHomeUrlString != null)) {
            try {
                URL oldConfigUrl = new URL(_oldConfigUrlString);
                URL newConfigUrl = new URL(_configUri);
                URL oldHomeUrl = new URL(_oldHomeUrlString);
                URL newHomeUrl = new URL(_homeUri);

                boolean configHostsMatch = oldConfigUrl.getHost().equalsIgnoreCase(newConfigUrl.getHost());
                boolean homeHostsMatch = oldHomeUrl.getHost().equalsIgnoreCase(newHomeUrl.getHost());
                _forceReloadOnUpdate = !(configHostsMatch && homeHostsMatch);
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        // The same parseInt rule applies here: a non-numeric splashScreenTimeout throws instead of
        // falling back to 4000.
        if (_xmlData.text("splashScreenTimeout") != null) {
            _splashScreenTimout = Integer.parseInt(_xmlData.text("splashScreenTimeout"));
        }
        else {
            _splashScreenTimout = 4000;
        }
    }

    public int getSplashScreenTimout(){
       return _splashScreenTimout;

    }

    /**
     * Every domain element in the config is passed to both the config service and the push
     * service; the gateway service is not given them.
     */
    private void _gatherAuthCredentialsForWebServices() {
		List<XmlDom> authCredentials = _xmlData.tags("domain");
		_configService.setAuthCredentials(authCredentials);
        _sgiPushService.setAuthCredentials(authCredentials);
    }

	// Use this method to set specific settings. The config service will automatically download this config URI.
	public void updateResources(String configUri, List<XmlDom> authCredentials) {
        MdiUtils.log("Updating config resources...");

        // Stored in seconds, which is the unit that updateResources() and getEnvironmentInfo()
        // expect.
        _lastUpdate = (int)(System.currentTimeMillis() / 1000L);
		_configService.updateConfigData(configUri, authCredentials);

		_configUriSource = "Manually Entered (All future auto updates are now disabled)";
	}

	// Use this method to auto find the config URI and have the config service process the update absently
	public void updateResources() {
		MdiUtils.log("NativeShellAppModel.updateResources");

		// Throttling applies only after a first attempt and only when the interval is positive.
		// For example, with an interval of 5 the limit is 300 seconds, so an attempt 120 seconds
		// after the last one is skipped.
		if (_lastUpdate != -1) {
			long updateDelta = (System.currentTimeMillis() / 1000L) - _lastUpdate;
			if (_minimumUpdateInterval > 0) {
				if (updateDelta < (_minimumUpdateInterval * 60)) {
					MdiUtils.log("MinimumUpdateInterval is " + _minimumUpdateInterval + ", skipping update for now.");
					return;
				}
			}
		}

		MdiUtils.log("Updating config resources...");

        _lastUpdate = (int)(System.currentTimeMillis() / 1000L);
		// Asynchronous: the result comes back through getNativeShellConfigUriSucceeded() or
		// getNativeShellConfigUriFailed().
		_sgiGatewayService.getNativeShellConfigUri();
	}

	/**
	 * The fallback re-downloads the config from the URI already in use. Error code 0 puts the
	 * gateway's message into the status text; any other code shows a generic failure note.
	 */
	public void getNativeShellConfigUriFailed(int errorCode, String message) {
		_configService.updateConfigData(_configUri, _xmlData.tags("domain"));
		_configUriSource = "Local (from current config xml)";
        if (errorCode == 0) {
            _configService.status = "Idle (" + message + ")";
        }
        else {
            _configService.status = "Idle (last attempt failed - see log output for details)";
        }
	}

	/**
	 * The gateway's URI replaces _configUri at once, so getConfigEnviros() and
	 * getEnvironmentInfo() report it before the download finishes.
	 */
	public void getNativeShellConfigUriSucceeded(String uri) {
		_configUri = uri;
		_configUriSource = "SGI Gateway";
		_configService.updateConfigData(uri, _xmlData.tags("domain"));
	}

	public Boolean isConfigDataDownloaded() {
		return _configService.isConfigDataReady();
	}

	public Boolean isConfigUpdating() {
		return _configService.isUpdating();
	}

	/**
	 * Called by the config service after new config data is ready. It reloads parameters from the
	 * downloaded file, tells the delegate, then logs the analytics event.
	 */
	public void configDataUpdated() {
        MdiUtils.log("configDataUpdated");
        _loadParams();
        _delegate.resourcesUpdated(this);
		sendFATrackingEvent("DynamicConfig", "Config_Update_Check_Succeeded", "Succeeded");
    }

	/**
	 * Sets login state from the auth cookie for the home URI. Missing or expired means
	 * "loggedOut", present means "loggedIn". It returns early when no authCookieName is
	 * configured, when the state is neither of those two, or when no cookie exists.
	 */
	public void updateLoginStatus() {
		MdiUtils.log("NativeShellAppModel.updateLoginStatus");

		if (_authCookieName == null) {
			return;
		}

        MdiUtils.log("_authCookieName is " + _authCookieName);

		if (!_state.equals("loggedIn") && !_state.equals("loggedOut")) {
			return;
		}

        CookieManager manager = CookieManager.getInstance();

        // Flushes the WebView cookie store before reading, so cookies set by recent page loads are
        // visible.
        CookieSyncManager.getInstance().sync();

        String cookie = manager.getCookie(_homeUri);
        MdiUtils.log("cookie " + cookie);
        if (cookie == null) {
            return;
        }
        String[] cookieKeyValuePairs = Pattern.compile(";").split(cookie);

        HttpCookie authCookie = null;
        for(int i = 0; i < cookieKeyValuePairs.length; i++) {
            // Takes the first cookie parsed from each "name=value" piece; the loop stops at the
            // first name equal to _authCookieName.
            HttpCookie cookieHttp = HttpCookie.parse(cookieKeyValuePairs[i]).get(0);

            MdiUtils.log(cookieHttp.getName());
            if (cookieHttp.getName().equals(_authCookieName)) {
                authCookie = cookieHttp;
                break;
            }
        }

        if (authCookie == null || authCookie.hasExpired()) {
            _loginStatus = false;
        }
        else {
            _loginStatus = true;
        }

        // setState() notifies the delegate only when this differs from the current state.
        String newState = (!_loginStatus) ? "loggedOut" : "loggedIn";
        setState(newState);
	}

    public INativeShellAppModelDelegate get_delegate() {
        return _delegate;
    }

    public void set_delegate(INativeShellAppModelDelegate _delegate) {
        this._delegate = _delegate;
    }

    /**
     * Returns an empty map when the static config has no sgiWebGateway element; single values
     * inside it may be null when their child elements are missing.
     */
    private HashMap<String, String> _extractSgiGatewayParams(XmlDom xml) {
        XmlDom config = xml.tag("sgiWebGateway");

        HashMap<String, String>  dict = new HashMap<String, String>();
        if (config == null) {
            return dict;
        }

        dict.put("baseUri", config.text("baseUri"));
        dict.put("appId", config.text("appId"));
        dict.put("lotteryId", config.text("lotteryId"));
        dict.put("sharedKey", config.text("sharedKey"));
        dict.put("saveBucketName", config.text("saveBucketName"));
        dict.put("useConfigUriRouting", config.text("useConfigUriRouting"));

        return dict;
    }

    /**
     * Builds the push settings the same way from sgiPushService, with only baseUri and
     * registerVerb.
     */
    private HashMap<String, String> _extractSgiPushParams(XmlDom xml) {
        XmlDom config = xml.tag("sgiPushService");

        HashMap<String, String>  dict = new HashMap<String, String>();
        if (config == null) {
            return dict;
        }

        dict.put("baseUri", config.text("baseUri"));
        dict.put("registerVerb", config.text("registerVerb"));

        return dict;
    }

	public HashMap<String, String> getSgiGatewayInfo() {
		if (_sgiGatewayService != null) {
			return _sgiGatewayService.getDeviceInfo();
		}
		return null;
	}

    /**
     * The delegate names the raw resource, and an empty name selects "static_config". Any failure
     * to find or parse it is printed and null is returned.
     */
    private XmlDom _loadStaticParams() {
        String fileName = _delegate.willLoadStaticConfigData(this);
        if (fileName.equals("")) {
            fileName = "static_config";
        }

        XmlDom xmlData = null;
        try {
            int xmlDataFile = MdiUtils.getResourceIdByName(_activity.getPackageName(), "raw", fileName);
            xmlData = new XmlDom(_activity.getResources().openRawResource(xmlDataFile));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return xmlData;
    }

	/**
	 * Prefers the file that the config service downloaded; if parsing it throws SAXException, it
	 * falls back to the raw resource named by the delegate, or "config" when that name is empty.
	 */
	private XmlDom _loadConfigData() {
        String fileName = _delegate.willLoadConfigData(this);
        if (fileName.equals("")) {
            fileName = "config";
        }

        XmlDom xmlData = null;

		File downloadedConfig = _configService.getDownloadedFile("config.xml");
		if (downloadedConfig != null) {
			try {
				xmlData = new XmlDom(MdiUtils.readFileText(downloadedConfig));
				return xmlData;
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}

        try {
            int xmlDataFile = MdiUtils.getResourceIdByName(_activity.getPackageName(), "raw", fileName);
            xmlData = new XmlDom(_activity.getResources().openRawResource(xmlDataFile));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return xmlData;
    }

    /**
     * Both pause and destroy only cancel an in-flight config download; a later updateResources()
     * can start a new one.
     */
    public void onAppPause() {
        _configService.cancelUpdate();
    }

    public void onAppDestroy() {
        _configService.cancelUpdate();
    }

    public XmlDom getData() {
        return _xmlData;
    }

    /**
     * Returns null when the config has no direct child with that name.
     */
    public XmlDom getData(String key) {
        return _xmlData.child(key);
    }

    public String getImagesFolderUri() {
        return _imagesFolderUri;
    }

    public String getHomeUri() {
        return _homeUri;
    }

    /**
     * Lists selectable config environments as parallel urls and titles arrays, plus the index of
     * the one in use. Without an environments element there is one "DEFAULT" entry holding
     * _configUri. A configUri with no title attribute uses its URL as the title.
     */
    public HashMap<String, Object> getConfigEnviros() {
        HashMap<String, Object> enviros = new HashMap<String, Object>();

        XmlDom environmentsXml = _xmlData.child("environments");
        if (environmentsXml == null) {
            String[] urls = {_configUri};
            String[] titles = {"DEFAULT"};
            enviros.put("urls", urls);
            enviros.put("titles", titles);
            Integer curConfigUrlIndex = 0;
            enviros.put("curConfigUrlIndex", curConfigUrlIndex);
            return enviros;
        }

        List<XmlDom> configUriXmls = environmentsXml.children("configUri");
        String[] urls =  new String[configUriXmls.size()];
        String[] titles = new String[configUriXmls.size()];

        int i = 0;
        Integer curConfigUrlIndex = 0;
        for (XmlDom xml : configUriXmls) {
            urls[i] = xml.text();
            if (xml.attr("title") != null) {
                titles[i] = xml.attr("title").toString();
            }
            else {
                titles[i] = urls[i];
            }
            // Matches after trimming both sides; if no entry matches, the index stays 0, and if
            // several match, the last one wins.
            if (urls[i].trim().equals(_configUri.trim())) {
                curConfigUrlIndex = i;
            }
            ++i;
        }

        enviros.put("urls", urls);
        enviros.put("titles", titles);
        enviros.put("curConfigUrlIndex", curConfigUrlIndex);

        return enviros;
    }

    public String getFirstPageUri() {
        return _firstPageUri;
    }

    /**
     * Returns the platform ANDROID_ID from secure settings.
     */
    public String getDeviceUdid() {
        return Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Only restores a stored registration id into _devicePushToken; an empty id is logged but does
     * not start registration, which happens in the constructor's token listener.
     */
    public void initPush() {
        MdiUtils.log("NativeShellAppModel._initPush");

        String regid = _getRegistrationId();

        if (regid.isEmpty()) {
            MdiUtils.log("push: regId is empty - registering... ");
        }

        else {
            _devicePushToken = regid;
            MdiUtils.log("push: GCM regId already in use, no need to register (push token) = " + regid);

        }
    }

    /**
     * Returns true only when Play services reports SUCCESS. A recoverable error shows the
     * resolution dialog once per process, and every later call returns false without checking
     * again.
     */
    public boolean checkPlayServices() {
        MdiUtils.log(this, "checkPlayServices");

        if (googlePlayDialogDisplayed) {
            MdiUtils.log(this, "GooglePlayDialogDisplayed is now true - skipping dialog.");
            return false;
        }

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_activity.getBaseContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                googlePlayDialogDisplayed = true;
                try {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, _activity,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } catch (Error e) {
                    MdiUtils.log(this, "checkPlayServices error..." + e);
                }
            } else {
                MdiUtils.log("Push on this device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the versionCode together with the id, so an app update later makes
     * _getRegistrationId() return "".
     */
    private void _storeRegistrationId(String regId) {
        final SharedPreferences prefs = getPreferences();

        int appVersion = _getAppVersion();

        MdiUtils.log("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Returns "" when no id is stored, including after resetPushRegistrationId() stores "", and
     * also when the app version changed since the last store.
     */
    private String _getRegistrationId() {
        final SharedPreferences prefs = getPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            MdiUtils.log("Registration not found.");
            return "";
        }

        if (_isAppNewlyUpdated()) {
            return "";
        }

        return registrationId;
    }

    /**
     * Integer.MIN_VALUE as the default means that a first install with no stored version counts as
     * newly updated.
     */
    private Boolean _isAppNewlyUpdated() {
        final SharedPreferences prefs = getPreferences();
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = _getAppVersion();
        if (registeredVersion != currentVersion) {
            MdiUtils.log("App version changed. App has been updated.");
            return true;
        }
        return false;
    }

    /**
     * Uses the same preferences file as getPreferences(), so this write is what
     * _isAppNewlyUpdated() compares against on later checks.
     */
    private void _storeAppId() {
        final SharedPreferences prefs = _activity.getSharedPreferences(
                _delegate.getAppName(this), Context.MODE_PRIVATE);

        int appVersion = _getAppVersion();

        MdiUtils.log("Saving app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Runs off the main thread. It takes the current FCM token as the device push token and asks
     * the push service to register it. The outcome arrives through registerDeviceSucceeded() or
     * registerDeviceFailed().
     */
    private void _registerInBackground() {
        final NativeShellAppModel me = this;
        new AsyncTask<Void,Void,String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "Push: Device registered, registration ID=" + fcmPushToken;

                me._devicePushToken =fcmPushToken;
               me._sendRegistrationIdToBackend(fcmPushToken);

                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                MdiUtils.log(this, msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Returns versionCode; a missing own package is turned into a RuntimeException rather than
     * returned as a default.
     */
    private int _getAppVersion() {
        Context context = _activity.getBaseContext();
        try {
            PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The preferences file is named by the delegate's getAppName(), so one delegate must always
     * return the same name for stored ids and versions to be found again.
     */
    public SharedPreferences getPreferences() {
        return _activity.getSharedPreferences(_delegate.getAppName(this), Context.MODE_PRIVATE);
    }

    public void _sendRegistrationIdToBackend(String regId) {
        _sgiPushService.registerDevice(regId);
    }

    public String getDeviceUdid(SgiPushNotificationService source) {
        return Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Splits the cookie header on ';' and then on '='. "a=1; b=2" gives "a"→"1" and " b"→"2",
     * because keys keep the space that follows ';'. For "a=b=c" only "b" is kept as the value,
     * and "a=" gives an empty one.
     */
    public HashMap<String, String> getExtraParams(SgiPushNotificationService source) {
        HashMap<String, String>  dict = new HashMap<String, String>();

        CookieManager manager = CookieManager.getInstance();
        String cookie = manager.getCookie(_homeUri);
        if (cookie == null) {
            return dict;
        }
        String[] cookieKeyValuePairs = cookie.split(";");
        for(int i = 0; i < cookieKeyValuePairs.length; i++) {
            String[] keyValuePair = Pattern.compile("=").split(cookieKeyValuePairs[i], -1);
            dict.put(keyValuePair[0], keyValuePair[1]);
        }

        return dict;
    }

    /**
     * Returns the raw cookie header for the home URI, or whatever CookieManager gives when none is
     * set.
     */
    public String getCookies(SgiPushNotificationService source) {
        CookieManager manager = CookieManager.getInstance();
        return manager.getCookie(_homeUri);
    }

    public void registerDeviceFailed(SgiPushNotificationService source, int errorCode, String errorMessage) {
        MdiUtils.log(this, "registerDeviceFailed: " + errorMessage);
        Log.d("debug","Push_Token_Registration_Failed");
        sendFATrackingEvent("Push","Push_Token_Registration_Failed","Failed");
    }

    /**
     * Storing the id here is what lets _getRegistrationId() find it on the next launch and skip
     * registering again.
     */
    public void registerDeviceSucceeded(SgiPushNotificationService source, String gcmDeviceId) {
        MdiUtils.log(this, "registerDeviceSucceeded - storing id");
        Log.d("debug","Push_Token_Registration_Succeeded");
        _storeRegistrationId(gcmDeviceId);
        sendFATrackingEvent("Push","Push_Token_Registration_Succeeded","Succeeded");
    }

    /**
     * Storing "" also writes the current version, so _getRegistrationId() reports "" until a new
     * registration succeeds.
     */
    public void resetPushRegistrationId() {
        _storeRegistrationId("");
    }

    /**
     * LinkedHashMap keeps the insertion order, so entries display in the order put here; with no
     * activity the map is empty, and a package lookup failure leaves only the entries already
     * added.
     */
    public Map<String, String> getEnvironmentInfo() {
        Map<String, String> environmentData = new LinkedHashMap<String, String>();
        if (_activity == null) {
            return environmentData;
        }

        try {
            PackageInfo pInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
            environmentData.put("App Name", pInfo.packageName);
            environmentData.put("App Version", pInfo.versionName);
            environmentData.put("SGI Native Shell Lib", sgiNativeLibraryVersion);
            environmentData.put("MDI Mobile API Lib", "1.0.29");
            environmentData.put("Current Home Page", _homeUri);
            environmentData.put("Dynamic Config Status", _configService.status);
            String lastUpdateStr = "---";
            // Only positive timestamps are formatted; -1 (never updated) shows "---". For example,
            // 1000 seconds becomes a Date at 1,000,000 ms.
            if (_lastUpdate > 0) {
                Date updateDate = new Date(_lastUpdate * 1000);
                lastUpdateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(updateDate);
            }
            environmentData.put("Last Config Update Attempt", lastUpdateStr);
            environmentData.put("Config URL", _configUri);
            environmentData.put("Config URI was retrieved from", _configUriSource);
            environmentData.put("Push Token", getPushToken());
            environmentData.put("UDID", getDeviceUdid());
			HashMap<String, String> sgiInfo = getSgiGatewayInfo();
			environmentData.put("SGI Gateway Device ID", sgiInfo != null && sgiInfo.containsKey("deviceRegId") ? sgiInfo.get("deviceRegId") : "");
        } catch (PackageManager.NameNotFoundException e) {
            MdiUtils.log("NativeShellAppModel: Unable to populate environment info!");
        }

        return environmentData;
    }

    /**
     * A flag in the app's preferences file that stays false until firstPageWasDisplayed() runs
     * once, and persists across launches.
     */
    public boolean getHasFirstPageBeenDisplayed() {
        final SharedPreferences prefs = _activity.getSharedPreferences(_delegate.getAppName(this), Context.MODE_PRIVATE);
        return prefs.getBoolean("FIRST_PAGE_DISPLAYED", false);
    }

    public void pageWasDisplayed() {
        if (!getHasFirstPageBeenDisplayed()) {
            firstPageWasDisplayed();
        }
    }

    public void firstPageWasDisplayed() {
        final SharedPreferences prefs = _activity.getSharedPreferences(_delegate.getAppName(this), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FIRST_PAGE_DISPLAYED", true);
        editor.commit();
    }

    public void scanStarted(){
        sendFATrackingEvent("Scanner","Scanning_Initiated","Initiated","Scanner");

    }

    /**
     * Cancel wins over everything when format is "USER_CANCELLED". Otherwise only an empty string
     * value counts as a failure, and a null value is logged as success.
     */
    public void scanResultReceived(String value, String format){

            if(format!=null && format.equals("USER_CANCELLED")){

                sendFATrackingEvent("Scanner","Scanning_Canceled","Canceled","Scanner");
            }
            else if(value!=null && value.equals("")){
                sendFATrackingEvent("Scanner","Scanning_Failure","Failure","Scanner");

            }else {
                sendFATrackingEvent("Scanner","Scanning_Success","Success","Scanner");

            }

    }

    public void autoAuthLoggedInUser(){
        sendFATrackingEvent("Auto Auth","Auto_AuthSuccess","Success");

    }

    public String getSharedAuthCookieName() {
        return _sharedAuthCookieName;
    }

    /**
     * Always returns ""; the preferences file name comes from the delegate's getAppName() instead.
     */
    protected String _getAppName() {
        return "";
    }
}

package com.teldefen.mdinativeshelllib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.androidquery.util.XmlDom;
import com.barcodescanner.CaptureActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.teldefen.mdimobilelib.IMdiWebViewInterface;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.MdiWebViewController;
import com.teldefen.mdimobilelib.views.revealmenu.IMdiRevealMenuDelegate;
import com.teldefen.mdimobilelib.views.revealmenu.MdiRevealMenu;
import com.teldefen.mdinativeshelllib.models.INativeShellAppModelDelegate;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.MdiCordovaConfigXmlParser;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The shell activity: a Cordova web view inside the "wrapper" layout, driven by the app model's
 * config, with the reveal menu and its custom action bar on top. Subclasses set _appDelegate.
 */
public class NativeShellActivity extends CordovaActivity implements INativeShellAppModelDelegate, IMdiWebViewInterface, IMdiRevealMenuDelegate {
    private static final int APP_UPDATE_REQUEST = 530;
    private static NativeShellActivity _sharedInstance;

    protected INativeShellAppDelegate _appDelegate;
    protected SystemWebView _webView;
    protected NativeShellAppModel _appModel;
    protected MdiWebViewController _webViewController;
    protected MdiRevealMenu _revealMenu;
    private BroadcastReceiver _pushReceiver;

    public String mypreference = "sg_lottery";
    public SharedPreferences sharedpreferences;
    public String promoString;
    // the activity the Cordova plug-in starts for a barcode scan
    public Class<? extends Activity> captureActivityClass = CaptureActivity.class;

    public static NativeShellActivity getSharedInstance() {
        return _sharedInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        _sharedInstance = this;
        super.onCreate(savedInstanceState);
        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);

        init();
        _webView = (SystemWebView) appView.getView();

        _appModel = NativeShellAppModel.create(this, this);
        // create() hands back the model of an earlier activity, so it is pointed at this one
        _appModel.set_delegate(this);

        _webViewController = new MdiWebViewController((SystemWebViewEngine) appView.getEngine(), _webView, this,
                _appModel.getData(), getApplicationContext());
        _webView.setWebViewClient(_webViewController);

        _revealMenu = new MdiRevealMenu(this, _appModel.getData(), true, this, _appModel.getState());

        if (!_appModel.getHasFirstPageBeenDisplayed()) {
            _loadUriInWebView(_appModel.getFirstPageUri());
            _appModel.pageWasDisplayed();
        } else {
            _loadUriInWebView(_appModel.getHomeUri());
        }

        _appDelegate.onNativeShellReady(this);
    }

    // Cordova's settings and plug-ins come from res/xml/cordova.xml.
    @Override
    protected void loadConfig() {
        MdiCordovaConfigXmlParser parser = new MdiCordovaConfigXmlParser();
        parser.parse(this);
        preferences = parser.getPreferences();
        preferences.setPreferencesBundle(getIntent().getExtras());
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
    }

    // The web view goes into the shell's layout, whose root is the RelativeLayout "wrapper".
    @Override
    protected void createViews() {
        setContentView(R.layout.native_shell);
        appView.getView().setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) findViewById(R.id.wrapper)).addView(appView.getView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        _sharedInstance = this;

        // a push that arrives while the shell is in front shows its alert here
        _pushReceiver = new BroadcastReceiver();
        IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
        registerReceiver(_pushReceiver, filter);

        _appModel.updateResources();
        _appDelegate.onNativeShellResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(_pushReceiver);
        _appModel.onAppPause();
        _appDelegate.onNativeShellPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _appModel.onAppDestroy();
    }

    // Asks the store for an update and starts the immediate update flow when one is available.
    public void checkForAppUpdate() {
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        final NativeShellActivity me = this;
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, me, APP_UPDATE_REQUEST);
                    } catch (IntentSender.SendIntentException e) {
                        MdiUtils.log(me, "update flow failed: " + e);
                    }
                }
            }
        });
    }

    // The text of <links><NAME>uri</NAME></links> in the current config, else null.
    protected String _getUriFromLinkName(String linkName) {
        XmlDom links = _appModel.getData("links");
        XmlDom link = links == null ? null : links.child(linkName);
        return link == null ? null : link.text();
    }

    protected void _loadUriInWebView(String uri) {
        _webViewController.loadUrl(uri);
    }

    public void showCameraWarning(final IMdiAlertDialogDelegate delegate) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Camera")
                .setMessage("This device's camera has no autofocus, so barcodes may not scan well.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.mdiAlertDialogOkPressed(builder);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.mdiAlertDialogCancelPressed(builder);
                    }
                });
        builder.show();
    }

    public void enterUrl() {
        final EditText urlField = new EditText(this);
        urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        new AlertDialog.Builder(this)
                .setTitle("Enter URL")
                .setView(urlField)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = urlField.getText().toString().trim();
                        if (!url.isEmpty()) {
                            _loadUriInWebView(url);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // -------------------------------------------------
    // INativeShellAppModelDelegate
    // -------------------------------------------------
    @Override
    public String getUserAgentBase(NativeShellAppModel model) {
        return WebSettings.getDefaultUserAgent(this);
    }

    @Override
    public void stateChanged(NativeShellAppModel model) {
        _revealMenu.updateMenuItems(model.getData(), model.getState());
    }

    @Override
    public void resourcesUpdated(NativeShellAppModel model) {
        _webViewController.configure(model.getData());
        _revealMenu.updateMenuItems(model.getData(), model.getState());
        if (model._forceReloadOnUpdate) {
            _loadUriInWebView(model.getHomeUri());
        }
    }

    @Override
    public String willLoadConfigData(NativeShellAppModel model) {
        return "";
    }

    @Override
    public String willLoadStaticConfigData(NativeShellAppModel model) {
        return "";
    }

    @Override
    public String getAppName(NativeShellAppModel model) {
        return _appDelegate.getAppName(model);
    }

    // -------------------------------------------------
    // IMdiWebViewInterface
    // -------------------------------------------------
    @Override
    public void onPageLoadStarted(MdiWebViewController controller, String url) {
    }

    @Override
    public void onPageLoadFinished(MdiWebViewController controller, String url) {
        _appModel.updateLoginStatus();
    }

    @Override
    public void onError(MdiWebViewController controller, int errorCode, String description, String failingUrl) {
        // the controller has already handed the error to Cordova, which shows it
        MdiUtils.log(this, "onError " + description + " " + failingUrl);
    }

    // A command from the page (sgi://NAME) is handled like a menu button with that link.
    @Override
    public void onCommandReceived(MdiWebViewController controller, String commandId, String[] args) {
        buttonEngaged(_revealMenu, commandId, commandId);
    }

    @Override
    public boolean shouldOverrideUrlLoading(MdiWebViewController controller, String url) {
        return false;
    }

    @Override
    public void autoAuthLoggedInUser(MdiWebViewController controller) {
        _appModel.autoAuthLoggedInUser();
    }

    @Override
    public boolean isUserLoggedIn() {
        return "loggedIn".equals(_appModel.getState());
    }

    // -------------------------------------------------
    // IMdiRevealMenuDelegate
    // -------------------------------------------------
    @Override
    public void buttonEngaged(MdiRevealMenu menu, String linkUri, String title) {
        if (linkUri.equals("showDebugMenu")) {
            if (_appDelegate.shouldEnableDebugView()) {
                Intent intent = new Intent(this, DebugInfoActivity.class);
                intent.putExtra("configEnviros", _appModel.getConfigEnviros());
                startActivity(intent);
            }
            return;
        }
        String uri = _getUriFromLinkName(linkUri);
        _loadUriInWebView(uri != null ? uri : linkUri);
    }

    @Override
    public void nativeShellMenuWillClose() {
    }

    @Override
    public void nativeShellMenuClosed() {
    }

    @Override
    public void nativeShellMenuOpened() {
    }
}

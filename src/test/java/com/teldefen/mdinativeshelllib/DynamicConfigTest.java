/*
 * Robolectric tests of how NativeShellAppModel fetches, applies and resets its config against the
 * local test server held in ShellTestSupport.server. Config can come from DynamicConfigActivity,
 * where the user picks an environment and enters credentials; from updateResources called directly
 * with optional basicAuth domains; or from the gateway service asking for a config URI when the
 * activity resumes. Each update runs in the background, so the tests wait until isConfigUpdating
 * is false before checking the home URI, the status text, the web view's user agent, the reveal
 * menu and the requests the server recorded.
 */
package com.teldefen.mdinativeshelllib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.androidquery.util.XmlDom;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sg.telrara.MainActivity;
import com.sg.telrara.R;
import com.teldefen.mdimobilelib.SgiMobileGatewayService;
import com.teldefen.mdimobilelib.thirdparty.SecurePreferences;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Manual, automatic and reset config. */
@RunWith(RobolectricTestRunner.class)
public class DynamicConfigTest extends ShellTestSupport {
    /**
     * Base URL of the config files on the test server; each environment URL is this plus a file
     * name.
     */
    private static final String CONFIGS = "http://127.0.0.1:18765/secure/config/";
    private ActivityController<MainActivity> _controller;
    private MainActivity _main;
    private NativeShellAppModel _model;

    @Before
    public void setUp() throws Exception {
        ShellTestSupport.freshProcess();
        _controller = ShellTestSupport.launch();
        _main = _controller.get();
        _model = NativeShellAppModel.getSharedInstance();
    }

    /**
     * Reads the status line the model reports among its environment info, for example "Idle (last
     * attempt failed: ...)".
     */
    private String _status() {
        return _model.getEnvironmentInfo().get("Dynamic Config Status");
    }

    /**
     * Runs the looper until the model no longer reports an update in progress; asserting any
     * earlier could still see the old config.
     */
    private void _awaitUpdate() {
        ShellTestSupport.idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !_model.isConfigUpdating();
            }
        });
    }

    /**
     * Opens the manual config screen with the environments map as the configEnviros extra and
     * takes it through setup.
     */
    private DynamicConfigActivity _openManualConfig(HashMap<String, Object> enviros) {
        Intent intent = new Intent(_main, DynamicConfigActivity.class).putExtra("configEnviros", enviros);
        return Robolectric.buildActivity(DynamicConfigActivity.class, intent).setup().get();
    }

    /**
     * Fills in URL, user and password, presses update and waits for the download to finish.
     */
    private void _update(DynamicConfigActivity screen, String url, String user, String password) {
        ((EditText) screen.findViewById(R.id.dynconfUrl)).setText(url);
        ((EditText) screen.findViewById(R.id.dynconfUsername)).setText(user);
        ((EditText) screen.findViewById(R.id.dynconfPassword)).setText(password);
        screen.findViewById(R.id.btn_dynconfUpdate).performClick();
        _awaitUpdate();
    }

    private String _userAgent() {
        return _main._webView.getSettings().getUserAgentString();
    }

    @Test
    public void manualConfigDownloadsTheChosenEnvironmentAndReloads() {
        DynamicConfigActivity screen = _openManualConfig(_model.getConfigEnviros());
        Spinner spinner = (Spinner) screen.findViewById(R.id.dyconfSpinner);
        EditText url = (EditText) screen.findViewById(R.id.dynconfUrl);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(CONFIGS + "telrara.xml", url.getText().toString());
        // Choosing index 1 swaps the URL field to the staging file, but the field shows the change
        // only after the main looper idles.
        spinner.setSelection(1);
        ShellTestSupport.idle();
        assertEquals(CONFIGS + "telrara-staging.xml", url.getText().toString());

        _update(screen, url.getText().toString(), "telrara", "config-pass");
        assertTrue(screen.isFinishing());
        // The staging download must carry this exact Basic authorization header, and the new
        // config is stored as mdiDynamicConfig/config.xml under the app's files directory.
        assertEquals("Basic dGVscmFyYTpjb25maWctcGFzcw==", ShellTestSupport.server.requestsTo("/secure/config/telrara-staging.xml").get(0).headers.get("authorization"));
        assertTrue(new File(_main.getFilesDir(), "mdiDynamicConfig/config.xml").exists());
        assertEquals("http://localhost:18765/home", _model.getHomeUri());
        // the home page moved to another host, so it is loaded again
        assertEquals("http://localhost:18765/home", ShellTestSupport.lastUrl(_main));
        // The user agent ends with the staging config's suffix, and " TelraRa " occurs only once,
        // so applying a new config does not add the suffix a second time.
        assertTrue(_userAgent().endsWith(" TelraRa com.sg.telrara v2.4.0 Mdi Native Shell Staging"));
        assertEquals(_userAgent().indexOf(" TelraRa "), _userAgent().lastIndexOf(" TelraRa "));
        _main._revealMenu.toggle();
        ShellTestSupport.idle();
        // The menu is rebuilt from the new config, which lists "Staging News" after "Home".
        assertEquals(Arrays.asList("Home", "Staging News"), menuLabels(_main));
    }

    @Test
    public void aWrongPasswordOrABodyThatIsNotXmlKeepsTheConfig() {
        // A 401 answer to a wrong password keeps the old home URI, sets the status to a failed
        // last attempt and logs the failure analytics event.
        _update(_openManualConfig(_model.getConfigEnviros()), CONFIGS + "telrara-staging.xml", "telrara", "wrong");
        assertEquals("http://127.0.0.1:18765/home", _model.getHomeUri());
        assertTrue(_status(), _status().startsWith("Idle (last attempt failed: HTTP 401"));
        assertTrue(FirebaseAnalytics.loggedEvents.contains("DynamicConfig Config_Update_Check_Failed=Failed"));

        // A body that is not XML fails the same way, with its own status text, and the config is
        // kept.
        _model.updateResources(CONFIGS + "not-a-config.txt", null);
        _awaitUpdate();
        assertEquals("Idle (last attempt failed: the answer is not XML)", _status());
        assertEquals("http://127.0.0.1:18765/home", _model.getHomeUri());
    }

    @Test
    public void theSpinnerShowsOnlyForSeveralEnvironments() {
        // With a single title and URL, the spinner is hidden and the URL field shows that one URL.
        HashMap<String, Object> enviros = new HashMap<String, Object>();
        enviros.put("titles", new String[]{"DEFAULT"});
        enviros.put("urls", new String[]{CONFIGS + "telrara.xml"});
        enviros.put("curConfigUrlIndex", 0);
        DynamicConfigActivity screen = _openManualConfig(enviros);
        assertEquals(View.GONE, screen.findViewById(R.id.dyconfSpinner).getVisibility());
        assertEquals(CONFIGS + "telrara.xml", ((EditText) screen.findViewById(R.id.dynconfUrl)).getText().toString());
    }

    @Test
    public void basicAuthComesFromTheDomainThatCoversTheUri() throws Exception {
        // Two basicAuth domains are passed. Only the second one's loginBaseUri is a prefix of the
        // config URL, and only its password is the right one, so the home URI changes only if the
        // domain covering the URI supplies the credentials.
        XmlDom other = new XmlDom("<domain type=\"basicAuth\"><loginBaseUri>http://127.0.0.1:18765/secure/push</loginBaseUri>"
                + "<userName>telrara</userName><password>wrong</password></domain>");
        XmlDom covering = new XmlDom("<domain type=\"basicAuth\"><loginBaseUri>http://127.0.0.1:18765/secure/config</loginBaseUri>"
                + "<userName>telrara</userName><password>config-pass</password></domain>");
        _model.updateResources(CONFIGS + "telrara-staging.xml", Arrays.asList(other, covering));
        _awaitUpdate();
        assertEquals("http://localhost:18765/home", _model.getHomeUri());
    }

    @Test
    public void resumeRegistersAtTheGatewayAndAppliesTheConfigItNames() {
        // The launch in setUp already resumed once: it registered device-1 at the gateway, asked
        // /gateway/uri with the returned registration id and downloaded telrara.xml exactly once.
        String appRegId = _model.getSgiGatewayInfo().get("deviceRegId");
        assertEquals("device-1", ShellTestSupport.server.requestsTo("/gateway/registerdevice").get(0).params.get("deviceID"));
        assertEquals(appRegId, ShellTestSupport.server.requestsTo("/gateway/uri").get(0).params.get("deviceRegID"));
        assertEquals(1, ShellTestSupport.server.requestsTo("/secure/config/telrara.xml").size());
        assertEquals("SGI Gateway", _model.getEnvironmentInfo().get("Config URI was retrieved from"));
        assertTrue(_userAgent().endsWith(" Mdi Native Shell Production"));
        // same hosts: the first page stays
        assertEquals("http://127.0.0.1:18765/welcome", ShellTestSupport.lastUrl(_main));

        // the AppRegID is kept, encrypted
        assertEquals(appRegId, new SecurePreferences(_main).getString("SgiWebGatewayService1:telrara", null));
        // The registration id reads back through SecurePreferences under the key
        // SgiWebGatewayService1:telrara, while no raw value stored in secure_prefs contains it as
        // plain text.
        assertFalse(_main.getSharedPreferences("secure_prefs", 0).getAll().values().toString().contains(appRegId));

        // a resume within minimumUpdateInterval asks nothing
        _controller.pause().resume();
        ShellTestSupport.idle();
        // One request per endpoint, three in all, came from the first resume; the second resume
        // falls within the minimum interval and adds none.
        assertEquals(3, ShellTestSupport.server.requestsTo("/gateway/registerdevice").size()
                + ShellTestSupport.server.requestsTo("/gateway/uri").size() + ShellTestSupport.server.requestsTo("/secure/config/telrara.xml").size());
    }

    // a gateway service with these params asks for the config uri, and the config's own uri is downloaded once
    private void _askGatewayAndAwaitTheConfigsOwnUri(HashMap<String, String> params) {
        // A new gateway service is set up with the given params. Clearing the recorded requests
        // first makes the counts that follow belong to this call alone, and the wait ends once the
        // config's own URI has been fetched once and the model is idle.
        SgiMobileGatewayService gateway = new SgiMobileGatewayService(_main, _model);
        gateway.configure(params);
        ShellTestSupport.server.requests.clear();
        gateway.getNativeShellConfigUri();
        ShellTestSupport.idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ShellTestSupport.server.requestsTo("/secure/config/telrara.xml").size() == 1 && !_model.isConfigUpdating();
            }
        });
    }

    @Test
    public void withRoutingOffAnUnknownDeviceOrTheGatewayDisabledTheConfigsOwnUriIsUsed() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("baseUri", "http://127.0.0.1:18765/gateway");
        params.put("appId", "telrara-android");
        params.put("lotteryId", "TR");
        params.put("sharedKey", "telrara-gateway-key");
        params.put("saveBucketName", "routing-off");
        // With routing set to 0, /gateway/uri is never asked, and the environment info records
        // that the URI came from the local config.
        params.put("useConfigUriRouting", "0");
        _askGatewayAndAwaitTheConfigsOwnUri(params);
        assertTrue(ShellTestSupport.server.requestsTo("/gateway/uri").isEmpty());
        assertEquals("Local (from current config xml)", _model.getEnvironmentInfo().get("Config URI was retrieved from"));

        // a device the gateway no longer knows gets the config's own uri too
        params.put("useConfigUriRouting", "1");
        params.put("saveBucketName", "forgotten");
        // A registration id the gateway does not know is placed in a new bucket; with routing on,
        // /gateway/uri is asked once, yet the config's own URI is still the one downloaded.
        new SecurePreferences(_main).edit().putString("SgiWebGatewayService1:forgotten", "unknown-app-reg-id").commit();
        _askGatewayAndAwaitTheConfigsOwnUri(params);
        assertEquals(1, ShellTestSupport.server.requestsTo("/gateway/uri").size());

        SgiMobileGatewayService disabled = new SgiMobileGatewayService(_main, _model);
        // Empty params disable the gateway, which sets the status to "Idle (Gateway is disabled.)"
        // at once; the test then waits until no update is in progress.
        disabled.configure(new HashMap<String, String>());
        disabled.getNativeShellConfigUri();
        assertEquals("Idle (Gateway is disabled.)", _status());
        _awaitUpdate();
    }

    @Test
    public void resetConfigBringsBackTheBundledConfig() {
        assertTrue(_model.isConfigDataDownloaded());
        // The reset drops the downloaded config and restores the bundled data, its "Bundled" user
        // agent suffix and an empty stored value under PROPERTY_REG_ID.
        _model.resetConfig();
        ShellTestSupport.idle();
        assertFalse(_model.isConfigDataDownloaded());
        assertEquals("Bundled", _model.getData().child("customUserAgent").text("suffix"));
        assertTrue(_userAgent().endsWith(" Mdi Native Shell Bundled"));
        assertEquals("", _model.getPreferences().getString(NativeShellAppModel.PROPERTY_REG_ID, null));
    }
}

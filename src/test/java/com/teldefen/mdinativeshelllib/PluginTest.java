/*
 * Robolectric tests that call the Cordova plug-in registered as SgiNativeShellCordovaPlugin
 * directly through execute. The callback used is a CallbackContext subclass that collects every
 * PluginResult. The barcode action starts CaptureActivity for a result and answers only when that
 * result is fed back, while the other actions answer at once. An unknown action makes execute
 * return false. Analytics events are checked through FirebaseAnalytics.loggedEvents.
 */
package com.teldefen.mdinativeshelllib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.barcodescanner.CaptureActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sg.telrara.MainActivity;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The Cordova plug-in's actions. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest extends ShellTestSupport {
    private MainActivity _main;
    private CordovaPlugin _plugin;
    private final List<PluginResult> _results = new ArrayList<PluginResult>();
    private CallbackContext _callback;

    @Before
    public void setUp() throws Exception {
        ShellTestSupport.freshProcess();
        _main = ShellTestSupport.launch().get();
        _plugin = _main._webView.getCordovaWebView().getPluginManager().getPlugin("SgiNativeShellCordovaPlugin");
        // Overriding sendPluginResult keeps each answer in _results, so _lastResult reads the
        // message of the newest one.
        _callback = new CallbackContext("SgiNativeShellCordovaPlugin1", _main._webView.getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                _results.add(pluginResult);
            }
        };
    }

    private String _lastResult() {
        return _results.get(_results.size() - 1).getMessage();
    }

    /**
     * Runs scanBarcode, idles so that posted work runs, and returns the intent that was started
     * for a result, or null when nothing was started.
     */
    private Intent _scan() throws Exception {
        assertTrue(_plugin.execute("scanBarcode", new JSONArray(), _callback));
        ShellTestSupport.idle();
        ShadowActivity.IntentForResult started = shadowOf(_main).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    @Test
    public void scanBarcodeStartsTheScannerAndReturnsItsResult() throws Exception {
        // When autofocus is reported, the scanner starts at once with extras for direction, effort
        // level, scan area and the allowed formats.
        shadowOf(_main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        Intent scanner = _scan();
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        assertEquals("landscape", scanner.getStringExtra("direction"));
        assertEquals("2", scanner.getStringExtra("effortLevel"));
        assertEquals("10", scanner.getStringExtra("scanAreaX"));
        assertEquals("60", scanner.getStringExtra("scanAreaHeight"));
        assertEquals(Arrays.asList("QR_CODE", "PDF417", "CODE_128"), scanner.getStringArrayListExtra("formats"));
        assertTrue(FirebaseAnalytics.loggedEvents.contains("Scanner Scanning_Initiated=Initiated"));
        // a second call while scanning is ignored
        assertNull(_scan());
        // another action called meanwhile gets its own answer, and the scan's result still goes to the scan
        final List<PluginResult> udid = new ArrayList<PluginResult>();
        assertTrue(_plugin.execute("getDeviceUdid", new JSONArray(), new CallbackContext("SgiNativeShellCordovaPlugin2", _main._webView.getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                udid.add(pluginResult);
            }
        }));

        // The scanner's result and format extras come back as a JSON object on the scan's
        // callback, and udid still holds exactly one answer, so the two calls did not mix their
        // callbacks.
        shadowOf(_main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", "TR-123").putExtra("format", "QR_CODE"));
        JSONObject result = new JSONObject(_lastResult());
        assertEquals("TR-123", result.getString("result"));
        assertEquals("QR_CODE", result.getString("format"));
        assertEquals(1, udid.size());
        assertTrue(FirebaseAnalytics.loggedEvents.contains("Scanner Scanning_Success=Success"));

        // A cancelled scan answers with an empty result and logs the failure event; a RESULT_OK
        // whose format is USER_CANCELLED logs the canceled event instead.
        shadowOf(_main).receiveResult(_scan(), Activity.RESULT_CANCELED, null);
        assertEquals("", new JSONObject(_lastResult()).getString("result"));
        assertTrue(FirebaseAnalytics.loggedEvents.contains("Scanner Scanning_Failure=Failure"));

        shadowOf(_main).receiveResult(_scan(), Activity.RESULT_OK, new Intent().putExtra("result", "").putExtra("format", "USER_CANCELLED"));
        assertTrue(FirebaseAnalytics.loggedEvents.contains("Scanner Scanning_Canceled=Canceled"));
    }

    @Test
    public void withoutAutofocusTheCameraWarningComesFirst() throws Exception {
        // Without autofocus, nothing starts until the warning that mentions autofocus is
        // confirmed; its positive button then starts CaptureActivity.
        shadowOf(_main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, false);
        assertNull(_scan());
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(warning).getMessage().toString().contains("autofocus"));
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShellTestSupport.idle();
        assertEquals(CaptureActivity.class.getName(), shadowOf(_main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void deviceGatewayAndPromotionActions() throws Exception {
        assertTrue(_plugin.execute("getDeviceUdid", new JSONArray(), _callback));
        // The UDID comes back as a JSON string, which is why device-1 is in quotes.
        assertEquals("\"device-1\"", _lastResult());

        assertTrue(_plugin.execute("getMobileGatewayInfo", new JSONArray(), _callback));
        JSONObject info = new JSONObject(_lastResult());
        String appRegId = NativeShellAppModel.getSharedInstance().getSgiGatewayInfo().get("deviceRegId");
        assertEquals(appRegId, info.getString("deviceRegId"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The expected signature is the SHA-1 of shared key, registration id, app id and today's
        // GMT date in yyyy-MM-dd form, joined with colons, as in
        // "telrara-gateway-key:<regId>:telrara-android:<day>".
        assertEquals(MdiUtils.sha1("telrara-gateway-key:" + appRegId + ":telrara-android:" + day.format(new Date())), info.getString("sig"));

        assertTrue(_plugin.execute("changePromotion", new JSONArray("[\"SUMMER\"]"), _callback));
        // changePromotion takes the promotion code as its first argument and leaves it in
        // MainActivity.promoString.
        assertEquals("SUMMER", _main.promoString);

        assertFalse(_plugin.execute("fly", new JSONArray(), _callback));
    }
}

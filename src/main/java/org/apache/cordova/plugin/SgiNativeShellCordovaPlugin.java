/*
 * Cordova plugin that serves four JavaScript actions: launching a barcode scanner, returning the
 * device UDID, returning gateway information as JSON, and storing a chosen promotion name on the
 * activity. Each execute call stores its callback, which the UDID and gateway replies use. A scan
 * goes through scanBarCode, which either launches the capture activity or first shows a camera
 * warning whose OK button launches it. The result returns through onActivityResult to the scan
 * callback and to the shared app model, while _isScanning keeps a second scanner from opening.
 */
package org.apache.cordova.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdinativeshelllib.IMdiAlertDialogDelegate;
import com.teldefen.mdinativeshelllib.NativeShellActivity;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SgiNativeShellCordovaPlugin extends CordovaPlugin implements IMdiAlertDialogDelegate {

    private CallbackContext _monitorCallbackContext;
    private CallbackContext _proximityCallbackContext;
    private CallbackContext _callbackContext;
    private CallbackContext _scanCallbackContext;
    private boolean _isScanning = false;

    /**
     * Returning false for an unknown action tells Cordova the action is unsupported;
     * changePromotion returns true but sends no result to its callback.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Every call replaces the stored callback; the scan that opens the scanner keeps its own
        // for the result.
        _callbackContext = callbackContext;

        if (action.equals("scanBarcode")) {
            // While a scan is open, a repeated scanBarcode keeps the first callback and
            // scanBarCode returns at once, so the later caller gets no reply.
            if (!_isScanning)
                _scanCallbackContext = callbackContext;
            scanBarCode();
            return true;
        } else if (action.equals("getDeviceUdid")) {
            getDeviceUdid();
            return true;
        } else if (action.equals("getMobileGatewayInfo")) {
            getMobileGatewayInfo();
            return true;
        } else if (action.equals("changePromotion")) {
            // getString throws JSONException when the first argument is missing, and that
            // exception leaves execute.
            if (args.getString(0) != null) {
                String promotionName = args.getString(0);
                Log.e("The selected Promo name is", promotionName);
                setPromotionName(promotionName);
            }
            return true;
        }

        return false;
    }

    /**
     * Returns the device UDID to the JavaScript caller.
     */
    private void getDeviceUdid() {
        NativeShellAppModel appModel = NativeShellAppModel.getSharedInstance();

        if (appModel != null) {
            _callbackContext.success(appModel.getDeviceUdid());
        } else {
            _callbackContext.error("App Model not found!");
        }

        return;
    }

    /**
     * Stores the selected promotion name on the activity.
     *
     * @param promotionName the selected promotion name
     */
    private void setPromotionName(String promotionName) {
        NativeShellActivity activity = (NativeShellActivity) cordova.getActivity();
        activity.promoString = promotionName;
    }

    public void getMobileGatewayInfo() {
        NativeShellAppModel appModel = NativeShellAppModel.getSharedInstance();

        if (appModel == null) {
            _callbackContext.error("App Model not found!");
            return;
        }

        HashMap<String, String> sgiGatewayInfo = appModel.getSgiGatewayInfo();

        if (sgiGatewayInfo == null) {
            _callbackContext.error("SGI Gateway info not found!");
            return;
        }

        // Each map entry becomes a string property of the JSON object returned to JavaScript.
        JSONObject responseObj = new JSONObject(sgiGatewayInfo);
        _callbackContext.success(responseObj);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        MdiUtils.log(this, "onActivityResult");

        // 19681 must match the request code passed in _launchScanActivity; results for other codes
        // are ignored here.
        if (requestCode == 19681) {
            String scanContent;
            String scanFormat;
            NativeShellAppModel appModel = NativeShellAppModel.getSharedInstance();
            // Cleared first, whatever the result code, so the next scanBarcode call can open the
            // scanner again.
            _isScanning = false;

            if (resultCode == Activity.RESULT_OK) {
                String result = intent.getStringExtra("result");
                String type = intent.getStringExtra("format");

                // If the scanner reports success without both extras, an empty result and format
                // are sent rather than a partial pair.
                if ((result != null) && (type != null)) {
                    scanContent = result;
                    scanFormat = type;
                } else {
                    scanContent = "";
                    scanFormat = "";
                    MdiUtils.log(this, "scanResultReceived, but result or type not set in intent... returning blank result");
                }

                MdiUtils.log(this, "scanResultReceived... " + scanContent + " (" + scanFormat + ") Sending result to js...");

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("result", scanContent);
                    jsonObject.put("format", scanFormat);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                _scanCallbackContext.success(jsonObject);
                appModel.scanResultReceived(scanContent, scanFormat);
            } else {
                // Any non-OK result, such as the user backing out, is still reported as success
                // with empty fields, so both branches send the same {result, format} shape.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("result", "");
                    jsonObject.put("format", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                _scanCallbackContext.success(jsonObject);
                appModel.scanResultReceived("", "");
            }
        }
    }

    private void scanBarCode() {
        if (_isScanning) {
            return;
        }

        PackageManager pm = cordova.getActivity().getPackageManager();
        // Devices without autofocus get a warning first, and the scanner opens only if the user
        // presses OK; cancel leaves _isScanning false and sends the scan callback nothing.
        boolean hasAutoFocus = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);

        if (!hasAutoFocus) {
            _showCameraWarning();
        } else {
            _launchScanActivity();
        }

        // scanStarted is reported as soon as the scanner or the warning is shown, before the user
        // answers any warning.
        NativeShellAppModel.getSharedInstance().scanStarted();
    }

    private void _launchScanActivity() {
        // This check also guards the path from the warning dialog, which reaches here without
        // going through scanBarCode's check.
        if (_isScanning) {
            return;
        }

        _isScanning = true;
        Context c = cordova.getActivity().getApplicationContext();
        Intent intent = new Intent(c, NativeShellActivity.getSharedInstance().captureActivityClass);
        putConfigurationIntoIntent(intent);
        // The plugin itself receives the result, in onActivityResult, under request code 19681.
        cordova.startActivityForResult(this, intent, 19681);
    }

    private void _showCameraWarning() {
        NativeShellActivity activity = (NativeShellActivity) cordova.getActivity();
        activity.showCameraWarning(this);
    }

    @Override
    public void mdiAlertDialogOkPressed(AlertDialog.Builder alertBuilder) {
        _launchScanActivity();
    }

    @Override
    public void mdiAlertDialogCancelPressed(AlertDialog.Builder alertBuilder) {
    }

    /**
     * Put configuration data into the Intent to be passed to the barcode reader activity.
     *
     * @param intent The Intent to be written to.
     */
    private void putConfigurationIntoIntent(Intent intent) {
        // Each step returns early when its node is absent, so the scanner starts with whatever
        // options were found, possibly none.
        NativeShellAppModel appModel = NativeShellAppModel.getSharedInstance();

        if (appModel == null) {
            return;
        }

        XmlDom config = appModel.getData();

        if (config == null) {
            return;
        }

        XmlDom nodeBarCodeScanner = config.child("barCodeScanner");

        if (nodeBarCodeScanner == null) {
            return;
        }

        String value = nodeBarCodeScanner.text("direction");

        if (value != null) {
            intent.putExtra("direction", value);
        }

        value = nodeBarCodeScanner.text("effortLevel");

        if (value != null) {
            intent.putExtra("effortLevel", value);
        }

        XmlDom childNode = nodeBarCodeScanner.child("scanArea");

        // scanArea attributes are passed as strings, each only when present; for example,
        // <scanArea x="10" width="200"/> adds only scanAreaX and scanAreaWidth.
        if (childNode != null) {
            String attrValue = childNode.attr("x");
            if (attrValue != null) {
                intent.putExtra("scanAreaX", attrValue);
            }

            attrValue = childNode.attr("y");
            if (attrValue != null) {
                intent.putExtra("scanAreaY", attrValue);
            }

            attrValue = childNode.attr("width");
            if (attrValue != null) {
                intent.putExtra("scanAreaWidth", attrValue);
            }

            attrValue = childNode.attr("height");
            if (attrValue != null) {
                intent.putExtra("scanAreaHeight", attrValue);
            }
        }

        XmlDom nodeFormats = nodeBarCodeScanner.child("formats");

        if (nodeFormats != null) {
            List<XmlDom> formats = nodeFormats.children("format");
            ArrayList<String> formatsArray = new ArrayList<String>();

            // Each <format> child's text is added in document order; an empty <formats> node still
            // adds an empty list.
            for (XmlDom format : formats) {
                String formatString = format.text();
                formatsArray.add(formatString);
            }

            intent.putStringArrayListExtra("formats", formatsArray);
        }
    }
}

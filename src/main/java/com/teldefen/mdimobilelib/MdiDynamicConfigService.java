package com.teldefen.mdimobilelib;

import android.app.Activity;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xml.sax.SAXException;

/**
 * Downloads a config XML and keeps it as config.xml under filesDir/mdiDynamicConfig, where the
 * app model and the reveal menu look for downloaded files.
 */
public class MdiDynamicConfigService {
    public static final String CONFIG_FOLDER = "mdiDynamicConfig";

    /// what the service did last, shown on the debug screen
    public String status = "Idle";

    private Activity _activity;
    private IMdiDynamicConfigServiceDelegate _delegate;
    private AQuery _aq;
    private List<XmlDom> _authCredentials;
    private AjaxCallback<String> _currentRequest;

    public MdiDynamicConfigService(Activity activity, IMdiDynamicConfigServiceDelegate delegate) {
        _activity = activity;
        _delegate = delegate;
        _aq = new AQuery(activity);
    }

    public void setAuthCredentials(List<XmlDom> domains) {
        _authCredentials = domains;
    }

    /**
     * Fetches uri with the delegate's user agent and the basic-auth credentials of the domain whose
     * loginBaseUri covers it; domains falls back to those of setAuthCredentials when null.
     */
    public void updateConfigData(String uri, List<XmlDom> domains) {
        MdiUtils.log(this, "updateConfigData: " + uri);
        cancelUpdate();
        _delegate.configUpdateInitiated();
        status = "Updating from " + uri;

        AjaxCallback<String> cb = new AjaxCallback<String>() {
            @Override
            public void callback(String url, String xml, AjaxStatus ajaxStatus) {
                // an answer to a cancelled request is dropped
                if (_currentRequest != this) {
                    return;
                }
                _currentRequest = null;
                _configReceived(url, xml, ajaxStatus);
            }
        };
        cb.url(uri).type(String.class);
        cb.header("User-Agent", _delegate.getUserAgentString(this));
        if (domains == null) {
            domains = _authCredentials;
        }
        BasicHandle basicAuthHandle = domains == null ? null : SgiPushNotificationService._basicAuthHandleForUri(uri, domains);
        if (basicAuthHandle != null) {
            cb.auth(basicAuthHandle);
        }
        _currentRequest = cb;
        _aq.ajax(cb);
    }

    private void _configReceived(String url, String xml, AjaxStatus ajaxStatus) {
        if (xml == null) {
            _updateFailed("HTTP " + ajaxStatus.getCode() + " " + ajaxStatus.getMessage());
            return;
        }
        try {
            new XmlDom(xml);
        } catch (SAXException e) {
            _updateFailed("the answer is not XML");
            return;
        }
        File folder = _getConfigFolder();
        folder.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(folder, "config.xml"));
            try {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            _updateFailed(e.toString());
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        status = "Idle (updated " + time + " from " + url + ")";
        _delegate.configDataUpdated();
    }

    private void _updateFailed(String reason) {
        MdiUtils.log(this, "config update failed: " + reason);
        status = "Idle (last attempt failed: " + reason + ")";
        _delegate.configUpdateFailed();
    }

    public void cancelUpdate() {
        if (_currentRequest != null) {
            _currentRequest.abort();
            _currentRequest = null;
            status = "Idle (update cancelled)";
        }
    }

    public boolean isUpdating() {
        return _currentRequest != null;
    }

    public boolean isConfigDataReady() {
        return getDownloadedFile("config.xml") != null;
    }

    public File getDownloadedFile(String name) {
        File file = new File(_getConfigFolder(), name);
        return file.exists() ? file : null;
    }

    public void removeActiveConfig() {
        File[] files = _getConfigFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private File _getConfigFolder() {
        return new File(_activity.getBaseContext().getFilesDir(), CONFIG_FOLDER);
    }
}

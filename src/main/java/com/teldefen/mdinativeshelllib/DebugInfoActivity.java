/*
 * Screen that shows environment info from the shared NativeShellAppModel and offers four actions.
 * They are: close, email the info plus the app's logcat output, open DynamicConfigActivity, or
 * open the URL entry dialog. Layouts and view ids are looked up by name through
 * MdiUtils.getResourceIdByName. The config and URL buttons are hidden unless the build's DEBUG
 * flag is true. The configEnviros map arrives as an intent extra and is handed on unchanged to the
 * config screen.
 */
package com.teldefen.mdinativeshelllib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DebugInfoActivity extends Activity {
    /**
     * Key-value environment info from the shared model; when it is null, the text view keeps
     * whatever the layout defines.
     */
    private Map<String, String> _debugInfoBundle;
    private File _logFile;
    private HashMap<String, Object> _configEnviros;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast is unchecked. A missing extra leaves the map null, which DynamicConfigActivity
        // treats as having no environments.
        _configEnviros = (HashMap<String, Object>) getIntent().getSerializableExtra("configEnviros");
        setContentView(MdiUtils.getResourceIdByName(this.getPackageName(), "layout", "activity_debug_info"));

        final DebugInfoActivity me = this;

        Button closeBtn = (Button) this.findViewById(MdiUtils.getResourceIdByName(this.getPackageName(), "id", "btnClose"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me._close();
            }
        });

        Button emailBtn = (Button) this.findViewById(MdiUtils.getResourceIdByName(this.getPackageName(), "id", "btnEmail"));
        emailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me._sendLogsByEmail();
            }
        });

        Button configBtn = (Button) this.findViewById(MdiUtils.getResourceIdByName(this.getPackageName(), "id", "btnConfig"));
        configBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me._openConfig();
            }
        });

        Button urlBtn = (Button) this.findViewById(MdiUtils.getResourceIdByName(this.getPackageName(), "id", "btnUrl"));
        urlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me._openUrl();
            }
        });

        // getBuildConfigValue returns an Object, which is unboxed here. When DEBUG is false the
        // URL and config buttons are hidden, and close and email stay.
        if(!(boolean)MdiUtils.getBuildConfigValue(getApplicationContext(),"DEBUG")){
            urlBtn.setVisibility(View.GONE);
            configBtn.setVisibility(View.GONE);
        }


        _debugInfoBundle = NativeShellAppModel.getSharedInstance().getEnvironmentInfo();
        _updateEnvironmentInfoText();
    }

    private void _close() {
        this.finish();
    }

    private String _getInfoAsString() {
        Set<String> keys = _debugInfoBundle.keySet();
        // Builds the header followed by one block per key; e.g. a map {env=prod} gives the header,
        // then "env: prod" and a blank line. Key order follows the map's key set.
        String msg = "Acme Native Shell SDK Environment Info\n\n";

        if (keys == null)
            return msg;

        for (String k : keys) {
            msg += k + ": ";
            msg += _debugInfoBundle.get(k);
            msg += "\n\n";
        }
        return msg;
    }

    private void _updateEnvironmentInfoText() {
        // Guards against a null map before _getInfoAsString, which reads its key set.
        if (_debugInfoBundle == null)
            return;

        TextView tv = (TextView)this.findViewById(MdiUtils.getResourceIdByName(getBaseContext().getPackageName(), "id", "txtDebugInfo"));
        tv.setText(_getInfoAsString());
    }

    private void _openConfig() {
        // This screen finishes first, then the config screen is started with the same
        // configEnviros map.
        this._close();

        Intent i = new Intent(this.getApplicationContext(), DynamicConfigActivity.class);
        i.putExtra("configEnviros", _configEnviros);
        this.startActivityForResult(i, 0);
    }


    private void _openUrl(){
        // Finishes, then asks the activity held by the shared model to show its URL entry dialog.
        this._close();

        // Call url dialog
        NativeShellAppModel.getSharedInstance().getActivity().enterUrl();
    }

    private void _sendLogsByEmail() {
        MdiUtils.log("_sendLogsByEmail");

        String appId;

        PackageInfo pi;
        try {
            // Package info is read only to get this app's package name, which becomes the logcat
            // argument; if the lookup fails, nothing is sent.
            pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        appId = pi.packageName;

        // build log file
        StringBuilder log = new StringBuilder();

        MdiUtils.log("    building log file...");

        try {
            // -d makes logcat dump the buffered log and exit, so the read loop below ends at end
            // of stream; -v time prefixes each line with a timestamp.
            Process process = Runtime.getRuntime().exec("logcat -v  time -d " + appId);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line + "\n");
            }
            bufferedReader.close();
            process.destroy();

        } catch (IOException e) {
            MdiUtils.log("    Could not create log file, aborting.");
            return;
        }

        // send away the log file
        MdiUtils.log("    launching email intent...");

        try {
            Intent ei = new Intent(Intent.ACTION_SEND);
            // The text body is the info block, a separator, then the whole log. Any failure while
            // building or launching the share intent, such as no app to handle it, is logged and
            // dropped.
            ei.setType("*/*");
            ei.putExtra(Intent.EXTRA_SUBJECT, "Acme Native Shell Logs");
            String msg = _getInfoAsString();
            msg += "\n\n";
            msg += "Detailed logs below:\n";
            msg += "_____________________\n";
            msg += log;
            ei.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(ei);
        } catch (Exception e) {
            MdiUtils.log(" exception during intent creation: ");
            MdiUtils.log(e.toString());
            MdiUtils.log(e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (_logFile != null && _logFile.exists()) {
            _logFile.delete();
            _logFile = null;
        }
    }
}

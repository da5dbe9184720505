package com.teldefen.mdinativeshelllib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.teldefen.mdimobilelib.MdiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastReceiver extends android.content.BroadcastReceiver {
    private AlertDialog _notificationAlert;

    public BroadcastReceiver() { }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Any dialog that this instance showed earlier is cancelled before the new payload is
        // handled.
        if (_notificationAlert != null) {
            _notificationAlert.cancel();
            _notificationAlert = null;
        }
        
        
        Bundle extras = intent.getExtras();
        // The payload is a JSON string in the "payload" extra. A missing bundle or key ends
        // handling here.
        String payload = extras != null ? extras.getString("payload") : null;
        
        if (payload == null) {
            MdiUtils.log("Received Push Notification with empty payload!");
            return;
        }
        
        JSONObject json = null;

        try {
            json = new JSONObject(payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (json == null)
            return;

        // ----------------------------------------------------------------
        // After trying to decode the payload, assumptions are being 
        // made. If not met, back to Android for action.
        // ----------------------------------------------------------------
        
        String alert = null;

        try {
            // A missing "aps" or "alert", or an alert that is not text, is caught and leaves alert
            // null, which ends handling.
            alert = (String) json.getJSONObject("aps").get("alert");
        } catch (JSONException | ClassCastException e) {
            e.printStackTrace();
        }

        if (alert == null)
            return;

        // e.g. URL
        String type = null;

        try {
            type = (String) json.getJSONObject("sgi").get("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (type == null)
            return;

        // e.g. URL
        if (!type.equalsIgnoreCase("url"))
            return;

        // Show a simple dialog for the notification
        _notificationAlert = new AlertDialog.Builder(context)
            .setTitle("Notification Alert")
            .setMessage(alert)
                .setPositiveButton("Show", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

        // block any further broadcast from execution
        abortBroadcast();
    }
}

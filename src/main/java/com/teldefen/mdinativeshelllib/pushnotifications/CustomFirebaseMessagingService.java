/*
 * Receives push messages, parses their data into JSON, records a received event through the shared
 * app model, and posts a notification. getAppPackageName runs first on each message and sets the
 * three lottery flags from the package name. Those flags choose between a custom-layout
 * notification and a plain big-text one, and in getPendingIntent they choose which activity a tap
 * opens. Both notification paths call addingNotificationChannel to replace the shared builder,
 * pick a random id into randomNumber, and hand the parsed message to getPendingIntent. That method
 * uses the id as its request code and attaches the message and any web URL as extras.
 */
package com.teldefen.mdinativeshelllib.pushnotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdinativeshelllib.R;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {
    public static final int NOTIFICATION_ID = 1;
    String className = "";
    public static NativeShellAppModel appModel;
    private static int value;
    /**
     * Web URL taken from a message whose "sgi" type is "url". It is sent with the tap intent under
     * the pushNotificationWebUrl key and may be null.
     */
    String urlData;
    public Boolean isNCLottery;
    public Boolean isMELottery;
    public Boolean isARLottery;

    /**
     * This holds an extra key, not a URL: the tap intent carries urlData under this name.
     */
    String pushNotificationWebUrl = "pushNotificationWebUrl";
    /**
     * Id of the notification being posted, also read by getPendingIntent as the PendingIntent
     * request code.
     */
    int randomNumber;
    /**
     * Replaced by addingNotificationChannel on every post, so that call must come before the
     * builder is configured.
     */
    NotificationCompat.Builder builder;
    String packageName;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Must run before the flag checks below, because the Boolean flags start null and are
        // unboxed there.
        getAppPackageName();
        JSONObject json = null;
        try {
            // If parsing fails, json stays null and either path then returns without posting
            // anything.
            json = new JSONObject(remoteMessage.getData().toString());
            Log.d("NCEL JSON 1 OBJECT=", json.toString());




        } catch (JSONException e) {
            e.printStackTrace();
        }
        // When no shared model exists, only the tracking event is skipped and the notification is
        // still posted.
        appModel = NativeShellAppModel.getSharedInstance();
        if (appModel != null) {
            appModel.sendFATrackingEvent("Push", "Push_Notification_Received", "Received");
            Log.d("debug", "sendFATrackingEvent " + "Push_Notification_Received");
        }
        // Only the two flags named here take the custom-layout path; every other package,
        // including the one flagged isMELottery, gets the plain notification.
        if (isNCLottery || isARLottery) {
            _NCELAndARPushNotification(json);
        } else {
            _sendNotification(json);
        }
    }

    private void _NCELAndARPushNotification(JSONObject msgInfo) {
        Log.d("debug", "FCM Messagin Service _NCELsendNotification");
        int min = 1000;
        int max = 8999;
        // nextInt(8999) returns 0 to 8998, so the id ranges from 1000 to 9998.
        randomNumber = new Random().nextInt(max) + min;
        // only this message's own url type sets a web URL for its tap
        urlData = null;

        if (msgInfo == null)
            return;

        Context context = getApplicationContext();
        int app_name = MdiUtils.getResourceIdByName(getPackageName(), "string", "app_name");
        String appName = context.getString(app_name);
        String notificationTitle = null;
        String notificationBody = null;
        String message = null;

        // "alert" is either a plain message string or an object with "title" and "body"
        try {

            if (msgInfo.getJSONObject("msg").getJSONObject("aps").get("alert").getClass().equals(String.class)) {

                message = (String) msgInfo.getJSONObject("msg").getJSONObject("aps").get("alert");

                Log.d("debug", "If of Notification Title=" + message);
            } else {
                JSONObject aps = msgInfo.getJSONObject("msg").getJSONObject("aps");
                JSONObject alert = aps.getJSONObject("alert");

                // get throws JSONException for a missing key, while a JSON null value equals null
                // here. So a null title is skipped, but a missing one jumps to the catch, and the
                // notification is still posted with whatever was read before it.
                if (!alert.get("title").equals(null)) {
                    notificationTitle = (String) alert.get("title");
                    Log.d("debug", "Else of Notification Title=" + notificationTitle);
                }

                if (!alert.get("body").equals(null)) {
                    notificationBody = (String) alert.get("body");
                    Log.d("debug", "Else of Notification body=" + notificationBody);
                }

                // Reached only for an object alert, so a string alert never sets urlData, even on
                // the AR package.
                if (isARLottery) {
                    if (!msgInfo.getJSONObject("msg").getJSONObject("sgi").get("type").equals(null)) {
                        String type = (String) msgInfo.getJSONObject("msg").getJSONObject("sgi").get("type");
                        if (type.equals("url")) {
                            urlData = (String) msgInfo.getJSONObject("msg").getJSONObject("sgi").get("data");
                            Log.d("debug", "Notification WebUrl=" + urlData);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try {

            // The custom layout replaces the standard title and text. A string alert hides the
            // title view and fills only the body.
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.customnotification_new);

            addingNotificationChannel(notificationManager);

            builder.setSmallIcon(R.drawable.ic_stat_gcm)
                    .setAutoCancel(true)
                    .setContentIntent(getPendingIntent(msgInfo))
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                    .setContent(contentView);

            contentView.setImageViewResource(R.id.imagenotileft, R.drawable.ic_launcher);
            if (message != null) {
                contentView.setViewVisibility(R.id.title, View.GONE);
                contentView.setTextViewText(R.id.body, message);
            } else {
                contentView.setViewVisibility(R.id.title, View.VISIBLE);
                contentView.setTextViewText(R.id.title, notificationTitle);
                contentView.setTextViewText(R.id.body, notificationBody);
            }

            // Each post gets a fresh random id, so a new message adds a notification instead of
            // replacing the last one, unless two ids happen to match.
            notificationManager.notify(randomNumber, builder.build());
            MdiUtils.log( "CustomFirebaseMessagingService._sendNotification completed");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void _sendNotification(JSONObject msgInfo) {
        MdiUtils.log( "CustomFirebaseMessagingService._sendNotification");

        if( msgInfo == null)
            return ;

        String message = null;

        try {
            // Only a string alert gives a message here. A missing path or another kind of alert
            // leaves message null, and nothing is posted.
            message = (String) msgInfo.getJSONObject("msg").getJSONObject("aps").get("alert");
        } catch (JSONException | ClassCastException e) {
            e.printStackTrace();
        }

        if( message == null)
            return;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        addingNotificationChannel(notificationManager);

        try {
            // getPackageInfo is the call that can throw NameNotFoundException. If it does, nothing
            // after it runs and no notification is posted.
            MdiUtils.log( "Creating notification. app_name) is " + getPackageManager().getPackageInfo(getPackageName(), 0).packageName);
            Context context = getApplicationContext();
            int app_name = MdiUtils.getResourceIdByName(getPackageName(), "string", "app_name");
            String appName = context.getString(app_name);

            // Unlike the custom path, this path looks up the small icon by resource name at run
            // time.
            int smallIconId = MdiUtils.getResourceIdByName(getPackageName(), "drawable", "ic_stat_gcm");
            builder.setSmallIcon(smallIconId)
                    .setContentTitle(appName)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message))
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                    .setContentText(message);

            int min = 1000;
            int max = 8999;
            // Set before getPendingIntent, which reads it as the request code.
            randomNumber = new Random().nextInt(max) + min;

            builder.setContentIntent(getPendingIntent(msgInfo));

            notificationManager.notify(randomNumber, builder.build());
            MdiUtils.log( "CustomFirebaseMessagingService._sendNotification completed");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private PendingIntent getPendingIntent(JSONObject msgInfo) {
        // The launch activity's class name is the tap target for every package except AR, which
        // opens packageName plus ".MainActivity" instead.
        Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
        className = launchIntent.getComponent().getClassName();

        MdiUtils.log( "Creating payload intent. appClass is " + className);
        Intent intent = null;
        try {
            if( isARLottery )
                intent = new Intent(this, Class.forName(packageName + ".MainActivity"));
            else intent = new Intent(getApplicationContext(), Class.forName(className));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // The whole parsed message travels as a string, so the opened activity can parse it again.
        intent.putExtra("payload", msgInfo.toString());
        intent.putExtra(pushNotificationWebUrl, urlData);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the target activity,
        // clearing what sits above it and delivering the intent to it rather than starting a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);


        // ACTION_MAIN with the launcher category makes the intent match a launcher tap. The
        // request code randomNumber keeps pending intents for different notifications distinct, so
        // each one keeps its own extras.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        //getting the pending intent
        return PendingIntent.getActivity(getApplicationContext(), randomNumber, intent, 0);
    }

    private void addingNotificationChannel(NotificationManager notificationManager) {

        // Channels exist only from API 26; older versions get a builder without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the package name and the visible name comes from app_name.
            // Creating a channel again with the same id is allowed and keeps a single channel.
            String channelName = packageName;
            String channelDescription = getResources().getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelName, channelDescription, importance);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationManager.createNotificationChannel(notificationChannel);

            // The builder is bound to that channel id, so every notification from it posts on this
            // channel.
            builder = new NotificationCompat.Builder(getApplicationContext(), channelName);
        } else {
            builder = new NotificationCompat.Builder(this);
        }
    }

    public void getAppPackageName() {
        packageName = getApplicationContext().getPackageName();
        // Case-insensitive exact matches against three fixed package names, so at most one flag is
        // true and any other package leaves all three false.
        if (packageName.equalsIgnoreCase("com.teldefen.ncel"))
            isNCLottery = true;
        else isNCLottery = false;

        if (packageName.equalsIgnoreCase("com.teldefen.menativeapp"))
            isMELottery = true;
        else isMELottery = false;
        if (packageName.equalsIgnoreCase("com.teldefen.arlottery"))
            isARLottery = true;
        else isARLottery = false;

    }

}

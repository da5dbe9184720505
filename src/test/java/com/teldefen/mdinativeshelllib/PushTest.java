/*
 * Drives the app's push handling: each test first resets process-wide statics with freshProcess,
 * then launches MainActivity through the shared support class. That launch returns only once
 * dynamic config has settled and a push token is stored or its failure is logged. Each test then
 * checks what reached the local test server, the notification manager, dialogs or preferences.
 * Results are read back from the server's request record, the shadow notification manager and
 * ShadowDialog, so each check comes after the main looper has been idled.
 */
package com.teldefen.mdinativeshelllib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.optimove.android.optimobile.PushBroadcastReceiver;
import com.sg.telrara.MainActivity;
import com.sg.telrara.SplashScreen;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;
import com.teldefen.mdinativeshelllib.pushnotifications.CustomFirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandInServer;

/** Push registration, notifications, the foreground alert, deep links and the Play services check. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ShellTestSupport {
    /**
     * The Robolectric application context, used here to read system services, send broadcasts and
     * write secure settings.
     */
    private final Context _app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears the model singleton, the Play services dialog flag, logged analytics events and
        // recorded server requests. It also sets ANDROID_ID to device-1, which the registration
        // test expects as DeviceId.
        ShellTestSupport.freshProcess();
    }

    @Test
    public void theTokenIsRegisteredOnce() throws Exception {
        // launch returns only after a push id is stored or the failure event is logged, so the
        // registration call has already been answered here.
        ShellTestSupport.launch();
        NativeShellAppModel model = NativeShellAppModel.getSharedInstance();
        List<StandInServer.Request> registrations = ShellTestSupport.server.requestsTo("/secure/push/registerdevice");
        // Exactly one registration on a first launch; a second request would mean the token was
        // sent twice.
        assertEquals(1, registrations.size());
        StandInServer.Request registration = registrations.get(0);
        // DeviceId comes from the ANDROID_ID that freshProcess wrote into secure settings.
        assertEquals("device-1", registration.params.get("DeviceId"));
        assertEquals(model.getPushToken(), registration.params.get("PushToken"));
        assertEquals("1", registration.params.get("DeviceType"));
        // The user agent marker and the appType=android cookie are the same ones ShellStartTest
        // finds on the web view.
        assertTrue(registration.headers.get("user-agent").contains(" Mdi Native Shell "));
        assertEquals("appType=android", registration.headers.get("cookie"));
        assertEquals("Basic dGVscmFyYTpjb25maWctcGFzcw==", registration.headers.get("authorization"));
        // After a successful registration the token is stored under PROPERTY_REG_ID, the same key
        // launch waits on.
        String stored = model.getPreferences().getString(NativeShellAppModel.PROPERTY_REG_ID, "");
        assertEquals(model.getPushToken(), stored);
        // a cookie with an empty value is an empty extra parameter
        CookieManager.getInstance().setCookie(model.getHomeUri(), "promo=");
        // The key is looked up with its leading space, as written.
        assertEquals("", model.getExtraParams(null).get(" promo"));

        // freshProcess resets only statics, analytics and the request log, not SharedPreferences,
        // so the id stored above survives into this second simulated process.
        ShellTestSupport.freshProcess();
        ShellTestSupport.launch();
        // Calling initPush again must not register again while a stored id is present.
        NativeShellAppModel.getSharedInstance().initPush();
        assertTrue(ShellTestSupport.server.requestsTo("/secure/push/registerdevice").isEmpty());
        // The token after relaunch equals the one stored in the first process.
        assertEquals(stored, NativeShellAppModel.getSharedInstance().getPushToken());
    }

    @Test
    public void aRefusedRegistrationIsReportedAndNotStored() {
        // Nulling the ANDROID_ID that freshProcess set makes this registration fail. launch still
        // returns, because it also stops waiting once the failure event is logged.
        Settings.Secure.putString(_app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        ShellTestSupport.launch();
        assertTrue(FirebaseAnalytics.loggedEvents.contains("Push Push_Token_Registration_Failed=Failed"));
        // A failed registration leaves PROPERTY_REG_ID unset. The first test shows that a stored
        // id is what stops a later registration.
        assertFalse(NativeShellAppModel.getSharedInstance().getPreferences().contains(NativeShellAppModel.PROPERTY_REG_ID));
    }

    @Test
    public void aNewAppVersionDropsTheDownloadedConfigButKeepsThePushId() throws Exception {
        ShellTestSupport.launch();
        SharedPreferences prefs = NativeShellAppModel.getSharedInstance().getPreferences();
        // Writing 37 makes the stored version differ from the app's own, which is expected to be
        // 38 after start-up.
        prefs.edit().putInt("appVersion", 37).commit();
        ShellTestSupport.freshProcess();
        // Only create() runs, not launch(), so the version check during onCreate is what is
        // tested. This controller is not in the list the support class destroys after each test,
        // hence the destroy() at the end.
        ActivityController<MainActivity> created = Robolectric.buildActivity(MainActivity.class).create();
        NativeShellAppModel model = NativeShellAppModel.getSharedInstance();
        // A version change discards the downloaded config, so the model falls back to the bundled
        // data, whose user-agent suffix is Bundled.
        assertFalse(model.isConfigDataDownloaded());
        assertEquals("Bundled", model.getData().child("customUserAgent").text("suffix"));
        // The new version, 38, is written back during create, before any push token arrives.
        assertEquals(38, prefs.getInt("appVersion", 0));
        // the version is stored again before the token arrives, so the stored push id stays in use
        ShellTestSupport.idle();
        // The model uses the id stored by the first launch, and the server sees no registration
        // request.
        assertEquals(prefs.getString(NativeShellAppModel.PROPERTY_REG_ID, ""), model.getPushToken());
        assertTrue(ShellTestSupport.server.requestsTo("/secure/push/registerdevice").isEmpty());
        created.destroy();
    }

    @Test
    public void aPushMessageBecomesANotification() {
        ShellTestSupport.launch();
        // The message travels in the msg extra as JSON with an aps object; a string alert becomes
        // the notification text.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("msg", "{\"aps\":{\"alert\":\"You won!\"}}");
        // startCommand hands the intent to the service; the start ids 1, 2 and 3 only number the
        // calls.
        Robolectric.buildService(CustomFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        // The title is the app's name, the same text the action bar shows on start.
        assertEquals("TelraRa", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You won!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // this app takes the plain notification path, not the NC and AR apps' custom view
        assertNull(notification.contentView);
        // The tap opens SplashScreen and carries the whole message JSON in its payload extra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getStringExtra("payload").contains("You won!"));
        assertTrue(FirebaseAnalytics.loggedEvents.contains("Push Push_Notification_Received=Received"));

        // An aps without an alert, and an alert given as a title/body object, both post nothing,
        // so the count stays at one.
        Intent noAlert = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("msg", "{\"aps\":{}}");
        Robolectric.buildService(CustomFirebaseMessagingService.class, noAlert).create().startCommand(0, 2);
        Intent objectAlert = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("msg", "{\"aps\":{\"alert\":{\"title\":\"Draw\",\"body\":\"Tonight\"}}}");
        Robolectric.buildService(CustomFirebaseMessagingService.class, objectAlert).create().startCommand(0, 2);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // a second notification's tap carries its own payload
        Intent second = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("msg", "{\"aps\":{\"alert\":\"Draw tonight\"}}");
        Robolectric.buildService(CustomFirebaseMessagingService.class, second).create().startCommand(0, 3);
        notifications = shadowOf(manager).getAllNotifications();
        assertEquals(2, notifications.size());
        // Each notification's text must appear in its own tap payload, so the second post has not
        // replaced the first one's extras.
        for (Notification posted : notifications) {
            String text = posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            assertTrue(shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("payload").contains(text));
        }
    }

    @Test
    public void aPushInTheForegroundShowsAnAlertAndStopsTheBroadcast() {
        ShellTestSupport.launch();
        // Collects broadcasts that reach a receiver registered after the app's own; if the app
        // aborts the ordered broadcast, this list stays empty.
        final List<Intent> laterReceivers = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
        // Priority 0 puts this receiver after any higher-priority receiver of an ordered
        // broadcast, so it sees the push only if an earlier receiver does not abort it.
        filter.setPriority(0);
        _app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                laterReceivers.add(intent);
            }
        }, filter);

        // A string alert together with an sgi object of type url is the shape that brings up the
        // in-app alert.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("payload", "{\"aps\":{\"alert\":\"Big draw tonight\"},\"sgi\":{\"type\":\"url\"}}");
        // The broadcast has to be ordered; only then can the app's receiver abort it.
        _app.sendOrderedBroadcast(push, null);
        ShellTestSupport.idle();
        ShadowAlertDialog alert = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("Notification Alert", alert.getTitle().toString());
        assertEquals("Big draw tonight", alert.getMessage().toString());
        // The app aborted the broadcast after showing the alert, so the later receiver got
        // nothing.
        assertTrue(laterReceivers.isEmpty());

        ShadowDialog.reset();
        // A push without a payload shows no alert and is passed on, bringing the later receiver's
        // count to one.
        _app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE"), null);
        ShellTestSupport.idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, laterReceivers.size());
        // an alert with a title and body is not one to show here either
        _app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("payload", "{\"aps\":{\"alert\":{\"title\":\"Draw\",\"body\":\"Tonight\"}},\"sgi\":{\"type\":\"url\"}}"), null);
        ShellTestSupport.idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, laterReceivers.size());
    }

    @Test
    public void anOpenedPushLoadsItsScreenOnTheNextResume() {
        ActivityController<MainActivity> controller = ShellTestSupport.launch();
        MainActivity main = controller.get();
        // Opening a push only stores the screen name; nothing loads until the activity resumes.
        _app.sendBroadcast(new Intent(PushBroadcastReceiver.ACTION_PUSH_OPENED)
                .putExtra(PushBroadcastReceiver.EXTRA_PUSH_DATA, "{\"screenName\":\"RESULTS\"}"));
        ShellTestSupport.idle();
        // On resume the stored RESULTS screen is loaded as its URI, and the deepLinkScreenName key
        // is removed.
        controller.pause().resume();
        assertEquals("http://127.0.0.1:18765/results", ShellTestSupport.lastUrl(main));
        assertFalse(main.sharedpreferences.contains("deepLinkScreenName"));

        _app.sendBroadcast(new Intent(PushBroadcastReceiver.ACTION_PUSH_OPENED)
                .putExtra(PushBroadcastReceiver.EXTRA_PUSH_DATA, "{\"screenName\":\"NOPE\"}"));
        ShellTestSupport.idle();
        // Loading home first gives a known last URL, so the unknown screen name NOPE can be seen
        // to load nothing on resume.
        main._loadUriInWebView("http://127.0.0.1:18765/home");
        controller.pause().resume();
        assertEquals("http://127.0.0.1:18765/home", ShellTestSupport.lastUrl(main));

        // Push data without a screenName stores no deep link.
        _app.sendBroadcast(new Intent(PushBroadcastReceiver.ACTION_PUSH_OPENED).putExtra(PushBroadcastReceiver.EXTRA_PUSH_DATA, "{}"));
        ShellTestSupport.idle();
        assertFalse(main.sharedpreferences.contains("deepLinkScreenName"));
    }

    @Test
    public void playServicesAreCheckedWithOneErrorDialogPerProcess() {
        ShellTestSupport.launch();
        NativeShellAppModel model = NativeShellAppModel.getSharedInstance();
        // With availability at SUCCESS, as freshProcess sets it, the check passes.
        assertTrue(model.checkPlayServices());

        // SERVICE_MISSING makes the check fail and show an error dialog the first time.
        GooglePlayServicesUtil.availability = ConnectionResult.SERVICE_MISSING;
        assertFalse(model.checkPlayServices());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After the dialog record is reset, a second failing check shows none.
        // googlePlayDialogDisplayed is static, which is why freshProcess clears it.
        ShadowDialog.reset();
        assertFalse(model.checkPlayServices());
        assertNull(ShadowDialog.getLatestDialog());
    }
}

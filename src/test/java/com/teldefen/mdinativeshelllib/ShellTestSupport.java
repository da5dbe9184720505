package com.teldefen.mdinativeshelllib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.widget.ListAdapter;

import com.androidquery.util.XmlDom;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.optimove.android.Optimove;
import com.sg.telrara.MainActivity;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubserver.StandInServer;

/** What the shell's tests share: a fresh process, the stand-in server, waiting on the main looper. */
public abstract class ShellTestSupport {
    public static StandInServer server;
    private static final List<ActivityController<MainActivity>> _launched = new ArrayList<ActivityController<MainActivity>>();

    // Cordova reports a page that has not finished loading after 20 s; destroying the activity
    // stops that timer, which would otherwise go off in a later test.
    @After
    public void destroyLaunchedActivities() {
        for (ActivityController<MainActivity> controller : _launched) {
            controller.destroy();
        }
        _launched.clear();
    }

    // Statics live on between tests of a run, so each test starts as a new process would.
    public static void freshProcess() throws Exception {
        _setStatic(NativeShellAppModel.class, "_instance", null);
        _setStatic(NativeShellAppModel.class, "googlePlayDialogDisplayed", false);
        FirebaseAnalytics.loggedEvents.clear();
        AppUpdateManager.setUpdateAvailable(false);
        AppUpdateManager.startedFlows.clear();
        GooglePlayServicesUtil.availability = ConnectionResult.SUCCESS;
        Optimove.getInstance().setUserId(null);
        server = StandInServer.start();
        server.requests.clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    private static void _setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    // MainActivity started and resumed, once its start-up calls to the servers have been answered.
    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        _launched.add(controller);
        final NativeShellAppModel model = NativeShellAppModel.getSharedInstance();
        idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return model.getEnvironmentInfo().get("Dynamic Config Status").startsWith("Idle (")
                        && (model.getPreferences().contains(NativeShellAppModel.PROPERTY_REG_ID)
                        || FirebaseAnalytics.loggedEvents.contains("Push Push_Token_Registration_Failed=Failed"));
            }
        });
        // the location permission request is not what the tests look for among started activities
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller;
    }

    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; the app's log: " + _appLog());
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the end of the app's log, for a wait that timed out
    private static String _appLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            log.append('\n').append(item.tag).append(": ").append(item.msg);
        }
        return log.substring(Math.max(0, log.length() - 4000));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the labels of the menu the reveal menu shows now
    public static List<String> menuLabels(NativeShellActivity activity) {
        List<String> labels = new ArrayList<String>();
        ListAdapter items = activity._revealMenu.currentMenuFragment.getListAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(((XmlDom) items.getItem(i)).text("label"));
        }
        return labels;
    }

    public static String lastUrl(NativeShellActivity activity) {
        return shadowOf(activity._webView).getLastLoadedUrl();
    }
}

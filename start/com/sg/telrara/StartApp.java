/*
 * Runs the app's launch path under Robolectric and reports what its main screen shows. It starts
 * StandInServer and sets a fixed ANDROID_ID, builds SplashScreen from the package's launch intent,
 * then advances the main looper and builds MainActivity from the intent the splash started. It
 * polls the shared NativeShellAppModel until dynamic config reports idle and a push token exists,
 * prints what the screen shows, and saves PNGs of the screen before and after the reveal menu is
 * toggled. The helpers walk the view tree recursively to collect text, find a view, or draw the
 * window.
 */
package com.sg.telrara;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.views.revealmenu.MdiRevealMenu;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StandInServer;

/**
 * Starts the app as its launcher would, under Robolectric with the stand-in server, and prints and
 * photographs its main screen (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        // A fixed ANDROID_ID gives the app the same device id on every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-start-1");

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sg.telrara");
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup();
        System.out.println("Splash screen shows: " + _texts(splash.get().getWindow().getDecorView()));
        // Runs main-looper tasks due within two seconds of the fake clock; if the splash has
        // started nothing by then, next is null on the line below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        System.out.println("After 2 s the splash starts " + next.getComponent().getShortClassName() + " and finishes: " + splash.get().isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        NativeShellAppModel model = NativeShellAppModel.getSharedInstance();
        long end = System.currentTimeMillis() + 15000;
        // The loop waits up to 15 s of real time for a status starting with "Idle (" and a
        // non-empty token. Each pass runs the callbacks posted to the main thread, then sleeps so
        // that work on other threads can move on. On timeout it goes on without failing.
        while ((!model.getEnvironmentInfo().get("Dynamic Config Status").startsWith("Idle (") || model.getPushToken().isEmpty())
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Drains callbacks posted after the loop's last check.
        shadowOf(Looper.getMainLooper()).idle();

        MdiRevealMenu menu = _find(main.getWindow().getDecorView(), MdiRevealMenu.class);
        SystemWebView webView = _find(main.getWindow().getDecorView(), SystemWebView.class);
        System.out.println("Config status: " + model.getEnvironmentInfo().get("Dynamic Config Status"));
        System.out.println("Config URI from: " + model.getEnvironmentInfo().get("Config URI was retrieved from"));
        System.out.println("Push token: " + model.getPushToken());
        System.out.println("Action bar title: " + menu.customActionBarTextView.getText());
        System.out.println("Web view loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        _save(main, "target/main-screen.png");

        // Idling after toggle lets the menu fragment fill its list before the adapter is read.
        menu.toggle();
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter items = menu.currentMenuFragment.getListAdapter();
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) {
            // Joins each item's "label" text with ", " before all but the first, so items a, b and
            // c print as "a, b, c".
            labels.append(i == 0 ? "" : ", ").append(((XmlDom) items.getItem(i)).text("label"));
        }
        System.out.println("Menu (" + menu.customActionBarTextView.getText() + "): " + labels);
        _save(main, "target/main-screen-menu.png");
        System.out.println("Screenshots: target/main-screen.png, target/main-screen-menu.png");
    }

    /**
     * Depth-first, with no separators: a layout holding "Hi" then "v1" gives "Hiv1". A TextView's
     * own text ends the descent.
     */
    private static String _texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(_texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /**
     * Checks the view itself before its children, in pre-order, and returns the first match, or
     * null if none matches.
     */
    private static <T> T _find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = _find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void _save(MainActivity activity, String file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // Uses the decor's laid-out size, so it must be called after layout. PNG is lossless, so
        // the quality argument has no effect; the target directory must already exist.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}

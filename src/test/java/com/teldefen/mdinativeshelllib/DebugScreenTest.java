/*
 * Robolectric tests for the hidden debug tools of MainActivity, each starting from
 * ShellTestSupport.freshProcess() and a newly launched activity. One test taps the action bar
 * title to open the debug screen, builds DebugInfoActivity from the started intent and checks its
 * text, hidden buttons, email sharing and close. The other drives the enter-URL dialog and reads
 * back the URL the web view last loaded.
 */
package com.teldefen.mdinativeshelllib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sg.telrara.MainActivity;
import com.sg.telrara.R;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The debug screen and entering a URL. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest extends ShellTestSupport {
    private MainActivity _main;

    @Before
    public void setUp() throws Exception {
        ShellTestSupport.freshProcess();
        _main = ShellTestSupport.launch().get();
    }

    @Test
    public void fiveQuickTapsOpenTheDebugScreen() {
        shadowOf(_main).clearNextStartedActivities();
        // Four taps must start nothing; only the fifth opens the reveal menu and starts the debug
        // activity, which becomes visible after a 200 ms idle of the main looper.
        for (int tap = 1; tap <= 4; tap++) {
            _main._revealMenu.customActionBarTextView.performClick();
        }
        assertNull(shadowOf(_main).peekNextStartedActivity());
        _main._revealMenu.customActionBarTextView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(_main._revealMenu.isMenuShowing());

        Intent intent = shadowOf(_main).getNextStartedActivity();
        assertEquals(DebugInfoActivity.class.getName(), intent.getComponent().getClassName());
        // The config environments travel as a Serializable HashMap extra named configEnviros, and
        // the debug activity is built from this same intent.
        assertTrue(intent.getSerializableExtra("configEnviros") instanceof HashMap);
        DebugInfoActivity debug = Robolectric.buildActivity(DebugInfoActivity.class, intent).setup().get();

        String info = ((TextView) debug.findViewById(R.id.txtDebugInfo)).getText().toString();
        assertTrue(info.contains("App Name: com.sg.telrara"));
        assertTrue(info.contains("UDID: device-1"));
        assertTrue(info.contains("Config URI was retrieved from: SGI Gateway"));
        // The config and URL buttons are hidden on this build, so only email and close are
        // exercised.
        assertEquals(View.GONE, debug.findViewById(R.id.btnConfig).getVisibility());
        assertEquals(View.GONE, debug.findViewById(R.id.btnUrl).getVisibility());

        // The email intent is an ACTION_SEND whose text holds the same info plus a log line that
        // names NativeShellAppModel.updateResources.
        debug.findViewById(R.id.btnEmail).performClick();
        Intent email = shadowOf(debug).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("App Name: com.sg.telrara"));
        assertTrue(text.contains("NativeShellAppModel.updateResources"));

        debug.findViewById(R.id.btnClose).performClick();
        assertTrue(debug.isFinishing());
    }

    @Test
    public void enterUrlLoadsWhatIsTyped() {
        _main.enterUrl();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("http://127.0.0.1:18765/typed");
        // Confirming the dialog and idling loads the typed address into the web view.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShellTestSupport.idle();
        assertEquals("http://127.0.0.1:18765/typed", ShellTestSupport.lastUrl(_main));

        // Confirming a second dialog without setting any text still leaves the typed URL as the
        // last one loaded.
        _main.enterUrl();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShellTestSupport.idle();
        assertEquals("http://127.0.0.1:18765/typed", ShellTestSupport.lastUrl(_main));
    }
}

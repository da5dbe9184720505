/*
 * Exercises the reveal menu on a launched MainActivity. The action bar opens and closes the menu,
 * and list rows are tapped by their label through the list adapter. Results are read back as the
 * labels now shown or as the web view's last loaded URL. Sub-menus bring a back icon and their own
 * title, and linked rows close the menu and load the URI. The items follow the model's login state
 * and can be replaced from new config XML.
 */
package com.teldefen.mdinativeshelllib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.androidquery.util.XmlDom;
import com.sg.telrara.MainActivity;
import com.teldefen.mdimobilelib.R;
import com.teldefen.mdimobilelib.views.revealmenu.MdiRevealMenu;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reveal menu, its sub-menus and links. */
@RunWith(RobolectricTestRunner.class)
public class RevealMenuTest extends ShellTestSupport {
    private MainActivity _main;
    private MdiRevealMenu _menu;

    @Before
    public void setUp() throws Exception {
        ShellTestSupport.freshProcess();
        _main = ShellTestSupport.launch().get();
        _menu = _main._revealMenu;
    }

    /**
     * Finds the row's position by label in the menu now shown and clicks the adapter's view for
     * it, passing the position as the id too. It then idles so the tap's work on the main looper
     * runs.
     */
    private void _tapRow(String label) {
        ListView list = _menu.currentMenuFragment.getListView();
        int position = menuLabels(_main).indexOf(label);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShellTestSupport.idle();
    }

    private void _tapBar() {
        _menu.customActionBar.performClick();
        // Advances the main looper by 200 ms of simulated time so the menu's open or close
        // completes before any check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void menuOpensWithItemsSubMenusAndLinks() {
        _tapBar();
        assertTrue(_menu.isMenuShowing());
        assertEquals("Menu", _menu.customActionBarTextView.getText().toString());
        // The bar and its text take their colours from config: a dark background with white text.
        assertEquals(Color.parseColor("#222222"), ((ColorDrawable) _menu.customActionBar.getBackground()).getColor());
        assertEquals(Color.WHITE, _menu.customActionBarTextView.getCurrentTextColor());
        assertEquals(Arrays.asList("Home", "Results", "Games", "Help", "Log In"), menuLabels(_main));
        ListView list = _menu.currentMenuFragment.getListView();
        // Each row view holds an ImageView under id 1.
        assertTrue(list.getAdapter().getView(0, null, list).findViewById(1) instanceof ImageView);

        _tapRow("Games");
        assertEquals(View.VISIBLE, _menu.backIcon.getVisibility());
        assertEquals("Games", _menu.customActionBarTextView.getText().toString());
        assertEquals(Arrays.asList("Draw Games", "Scratchers"), menuLabels(_main));

        // Back returns to the top menu, hides the back icon and restores the Menu title.
        _menu.backIcon.performClick();
        ShellTestSupport.idle();
        assertEquals(View.GONE, _menu.backIcon.getVisibility());
        assertEquals("Menu", _menu.customActionBarTextView.getText().toString());

        // A linked top row closes the menu and loads its URI.
        _tapRow("Results");
        assertFalse(_menu.isMenuShowing());
        assertEquals("http://127.0.0.1:18765/results", ShellTestSupport.lastUrl(_main));

        _tapBar();
        _tapRow("Games");
        _tapRow("Draw Games");
        assertFalse(_menu.isMenuShowing());
        assertEquals("http://127.0.0.1:18765/games/draw", ShellTestSupport.lastUrl(_main));
    }

    @Test
    public void subMenuWithoutTitleShowsBack() {
        _tapBar();
        _tapRow("Games");
        _menu.backIcon.performClick();
        ShellTestSupport.idle();
        // Help has no title of its own, so the bar shows Back.
        _tapRow("Help");
        assertEquals("Back", _menu.customActionBarTextView.getText().toString());
        assertEquals(Arrays.asList("Terms"), menuLabels(_main));
    }

    @Test
    public void itemsFollowTheLoginState() {
        // Switching to loggedIn replaces Log In with My Account and Log Out.
        NativeShellAppModel.getSharedInstance().setState("loggedIn");
        ShellTestSupport.idle();
        _tapBar();
        assertEquals(Arrays.asList("Home", "Results", "Games", "Help", "My Account", "Log Out"), menuLabels(_main));
    }

    @Test
    public void updatedItemsReplaceTheOldTopItemsAndTakeDecimalFontSizes() throws Exception {
        // Edits the current config text so that the first top item links to RESULTS instead of
        // HOME, and font size 20 becomes 20.5, which has to parse as a decimal.
        String xml = NativeShellAppModel.getSharedInstance().getData().toString()
                .replaceFirst("(<topItems>\\s*<item>\\s*<linkUri>)HOME", "$1RESULTS")
                .replace("<fontSize>20</fontSize>", "<fontSize>20.5</fontSize>");
        _menu.updateMenuItems(new XmlDom(xml), "loggedOut");
        ShellTestSupport.idle();
        // A view carrying the home icon's id is handed to onClick; the home action now follows the
        // updated first top item to results.
        View home = new View(_main);
        home.setId(R.id.home_icon);
        _menu.onClick(home);
        assertEquals("http://127.0.0.1:18765/results", ShellTestSupport.lastUrl(_main));
    }

    @Test
    public void linkNamesResolveThroughLinksAndOtherValuesLoadAsUris() {
        assertEquals("http://127.0.0.1:18765/account", _main._getUriFromLinkName("ACCOUNT"));
        assertEquals(null, _main._getUriFromLinkName("NOPE"));
        // A value that is not a link name is loaded as a URI as it stands.
        _main.buttonEngaged(_menu, "http://127.0.0.1:18765/other", "Other");
        assertEquals("http://127.0.0.1:18765/other", ShellTestSupport.lastUrl(_main));
    }
}

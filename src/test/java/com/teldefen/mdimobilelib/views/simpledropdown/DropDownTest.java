/*
 * Robolectric tests for MdiSimpleDropDown, inflated from its layout into a plain Activity and
 * given three labels, three ids, starting index 0 and a recording delegate. The button and the
 * list take turns being visible: a button click opens the list and tells the delegate, and picking
 * a row hides the list again and reports label, id and position. The delegate may also supply a
 * whole row view for an index; when it returns null, a default label row is used.
 */
package com.teldefen.mdimobilelib.views.simpledropdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teldefen.mdimobilelib.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drop-down and its list. */
@RunWith(RobolectricTestRunner.class)
public class DropDownTest {
    /**
     * Records each callback as a string so that one assertion can compare the whole order of
     * calls; customRow is returned only for index 2.
     */
    public static class Delegate implements IMdiSimpleDropDownDelegate {
        final List<String> calls = new ArrayList<String>();
        View customRow;

        @Override
        public void itemSelected(MdiSimpleDropDown dropDown, String itemLabel, String itemId, int position) {
            calls.add(itemLabel + "/" + itemId + "/" + position);
        }

        public void listWillActivate(MdiSimpleDropDown dropDown) {
            calls.add("open");
        }

        public View getViewForRowAtIndex(MdiSimpleDropDown dropDown, int index) {
            return index == 2 ? customRow : null;
        }
    }

    private Activity _activity;
    private MdiSimpleDropDown _dropDown;
    private final Delegate _delegate = new Delegate();

    @Before
    public void setUp() {
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        _dropDown = (MdiSimpleDropDown) LayoutInflater.from(_activity).inflate(R.layout.mdi_simple_drop_down, null);
        _activity.setContentView(_dropDown);
        _dropDown.init(new String[]{"Draw games", "Scratchers", "Custom"}, new String[]{"draw", "scratch", "custom"}, 0, _delegate);
    }

    @Test
    public void theButtonOpensTheListAndARowReachesTheDelegate() {
        ListView list = _dropDown.getListView();
        View button = _dropDown.findViewById(R.id.mdiDdButton);
        assertEquals(View.GONE, list.getVisibility());
        button.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, button.getVisibility());

        // Row 1 is clicked with position and id both 1, so the delegate sees
        // "Scratchers/scratch/1" after the "open" recorded by the earlier button click.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("[open, Scratchers/scratch/1]", _delegate.calls.toString());

        // After a selection the button still works and opens the list again.
        button.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void rowsShowTheLabelAndCarryTheIdUnlessTheDelegateGivesOne() {
        _delegate.customRow = new View(_activity);
        ListView list = _dropDown.getListView();
        // Row 0 comes back as a TextView with the label as its text and the id as its tag, even
        // with customRow set, because the delegate returns that view only for index 2.
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("Draw games", row.getText().toString());
        assertEquals("draw", row.getTag());
        assertSame(_delegate.customRow, list.getAdapter().getView(2, null, list));
        assertTrue(list.getAdapter().getCount() == 3);
    }
}

/*
 * Shows a button that, when tapped, gives way to a list of labelled items. Picking an item hides
 * the list, shows the button again and reports the label, id and position to an
 * IMdiSimpleDropDownDelegate. This view is the list's own delegate, so list callbacks arrive here
 * first and are passed on. init must run after the child views with ids mdiDdButton and
 * mdiDdListView are inflated, and before any tap. The optional delegate hooks listWillActivate and
 * getViewForRowAtIndex are found by reflection, so a delegate without them is skipped.
 */
package com.teldefen.mdimobilelib.views.simpledropdown;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.teldefen.mdimobilelib.R;
import com.teldefen.mdimobilelib.views.simplelistview.IMdiSimpleListViewDelegate;
import com.teldefen.mdimobilelib.views.simplelistview.MdiSimpleListView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MdiSimpleDropDown extends LinearLayout implements IMdiSimpleListViewDelegate {
    private ImageButton _button = null;
    private MdiSimpleListView _listView = null;
    private IMdiSimpleDropDownDelegate _delegate = null;
    private String[] _itemLabels = null;
    private String[] _itemIds = null;
    private int _selectedItemPosition = 0;



    public MdiSimpleDropDown(Context context) {
        super(context);
    }

    public MdiSimpleDropDown(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MdiSimpleDropDown(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }



    /// PUBLIC INTERFACE METHODS
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }


    /**
     * Converts both lists to arrays and hands them to the array overload; toArray fills the
     * exactly sized array it is given. itemIds needs at least as many entries as itemLabels,
     * because the list reads the id at each label's position.
     */
    public void init(ArrayList<String> itemLabels, ArrayList<String> itemIds, int selectedItemPosition, final IMdiSimpleDropDownDelegate delegate){
        String[] labels = new String[itemLabels.size()];
        labels = itemLabels.toArray(labels);
        String[] ids = new String[itemIds.size()];
        ids = itemIds.toArray(ids);
        init(labels, ids, selectedItemPosition, delegate);
    }



    public void init(String[] itemLabels, String[] itemIds, int selectedItemPosition, final IMdiSimpleDropDownDelegate delegate){
        // Get components
        _button = (ImageButton) findViewById(R.id.mdiDdButton);
        _listView = (MdiSimpleListView) findViewById(R.id.mdiDdListView);

        // Init vars
        _delegate = delegate;
        _itemIds = itemIds;
        _itemLabels = itemLabels;
        _selectedItemPosition = selectedItemPosition;

        // Init listener
        _listView.init(itemLabels, itemIds, this);
        // The list was just given this view as its delegate, so its row clicks and row-view
        // requests come back through itemSelected and getViewForRowAtIndex below.
        _listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Configure view
        setSelectedItem(_selectedItemPosition);

        // Prepare listener
        final MdiSimpleDropDown me = this;

        // Set button listener
        _button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me._buttonClicked();
            }
        });

        // Hide listView
        _listView.setVisibility(View.GONE);
    }


    public MdiSimpleListView getListView(){
        return this._listView;
    }



    /// PRIVATE METHODS

    private void _buttonClicked(){
        // Display listview
        _listView.setVisibility(View.VISIBLE);
        // The button stays hidden while the list is open; itemSelected reverses both visibility
        // changes.
        _button.setVisibility(View.GONE);

        // Check if delegate implements the right function
        try {
            // getMethod finds only public methods, inherited ones included, whose parameter list
            // is exactly (MdiSimpleDropDown). If the delegate has none, NoSuchMethodException is
            // caught, and the list is still open because visibility was already switched.
            Method method = _delegate.getClass().getMethod("listWillActivate", MdiSimpleDropDown.class);
            method.invoke(_delegate, this);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            return;
        }
    }



    /// PUBLIC METHODS

    public void setSelectedItem(int position){
        // Forwards to ListView.setSelection, which brings the row into view; it does not call
        // itemSelected.
        _listView.setSelection(position);
    }




    /// DELEGATE METHODS

    @Override
    public void itemSelected(MdiSimpleListView listView, String itemLabel, String itemId, int position) {
        // The list is hidden and the button shown again before the delegate hears of the
        // selection, so the delegate sees the closed state.
        _listView.setVisibility(View.GONE);
        _button.setVisibility(View.VISIBLE);
        setSelectedItem(position);

        // The delegate is called directly here, so init must have been given a non-null one.
        _delegate.itemSelected(this, itemLabel, itemId, position);
    }

    public View getViewForRowAtIndex(MdiSimpleListView listView, int index){

        // Call delegate function and return the view
        try {
            // Reached from the list's adapter once for each row. The delegate may return its own
            // row view. If it has no public method with this exact signature, or the method
            // throws, null is returned and the list builds its default text row.
            Method method = _delegate.getClass().getMethod("getViewForRowAtIndex", MdiSimpleDropDown.class, int.class);
            return (View)method.invoke(_delegate, this, index);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            return null;
        }
    }
}

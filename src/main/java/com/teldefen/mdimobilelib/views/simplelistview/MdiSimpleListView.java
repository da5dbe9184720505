/*
 * ListView that shows one row per label and reports taps to an IMdiSimpleListViewDelegate as a
 * label, id and position. init stores parallel label and id arrays, builds the adapter and
 * registers this view as click listener, so it must run before rows are shown or tapped. Each row
 * view comes from the delegate's optional getViewForRowAtIndex, found by reflection. Without one,
 * a default TextView carries the label as text and the id as its tag, and the click handler reads
 * those two back from the tapped view.
 */
package com.teldefen.mdimobilelib.views.simplelistview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class MdiSimpleListView extends ListView implements AdapterView.OnItemClickListener {
    private IMdiSimpleListViewDelegate _delegate = null;
    private String[] _itemLabels = null;
    private String[] _itemIds = null;
    private ArrayAdapter<String> _adapter = null;


    public MdiSimpleListView(Context context) {
        super(context);
    }

    public MdiSimpleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MdiSimpleListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }



    /// PUBLIC METHODS

    public void init(List<String> itemLabels, List<String> itemIds, final IMdiSimpleListViewDelegate delegate){
        String[] labels = new String[itemLabels.size()];
        labels = itemLabels.toArray(labels);
        String[] ids = new String[itemIds.size()];
        ids = itemIds.toArray(ids);

        // Labels and ids are matched by index, so itemIds must be at least as long as itemLabels.
        init(labels, ids, delegate);
    }

    public void init(String[] itemLabels, String[] itemIds, final IMdiSimpleListViewDelegate delegate){
        _delegate = delegate;
        _itemLabels = itemLabels;
        _itemIds = itemIds;

        this._createAdapter();
        setOnItemClickListener(this);
    }



    /// DELEGATE METHODS
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id){
        // The tapped view is read as a TextView with its id in the tag. The default row always has
        // that shape, and a row made by the delegate needs the same shape.
        TextView textView = (TextView)v;
        String label = textView.getText().toString();
        String itemId = textView.getTag().toString();

        // An ArrayAdapter's item id is its position, so id cast to int is the row index.
        _delegate.itemSelected(this, label, itemId, (int)id);
        v.setBackgroundColor(0xA06DADA8);
    }



    /// PRIVATE METHODS

    private void _createAdapter(){
        // Prepare delegate
        final MdiSimpleListView me = this;

        // Prepare views
        this.setAdapter(_adapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_list_item_1, _itemLabels){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Watch for delegate implementations
                View theView = null;

                // Ask delegate
                try {
                    // Looks for a public getViewForRowAtIndex(MdiSimpleListView, int) on the
                    // delegate, which MdiSimpleDropDown provides. A missing method, or one that
                    // throws, falls back to the default row below.
                    Method method = me._delegate.getClass().getMethod("getViewForRowAtIndex", MdiSimpleListView.class, int.class);
                    theView = (View)method.invoke(me._delegate, me, position);
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    theView = null;
                }

                // Did we get a view back?
                if(theView != null){
                    return theView;
                }

                // If not, supply our default view
                TextView tv = new TextView(this.getContext());
                // convertView is not reused: a new TextView is made on each call and filled from
                // both arrays at the same position.
                tv.setText(_itemLabels[position]);
                tv.setTag(_itemIds[position]);
                tv.setTextSize(22);
                tv.setPadding(10,10,10,10);
                tv.setTextColor(Color.BLACK);
                tv.setBackgroundColor(Color.WHITE);
                return(tv);
            }
        });
    }



}

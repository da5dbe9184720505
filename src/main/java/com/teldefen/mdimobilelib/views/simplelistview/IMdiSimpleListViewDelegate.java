package com.teldefen.mdimobilelib.views.simplelistview;

public interface IMdiSimpleListViewDelegate {
    void itemSelected(MdiSimpleListView listView, String itemLabel, String itemId, int position);
}

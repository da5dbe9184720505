package com.teldefen.mdimobilelib.views.simpledropdown;

public interface IMdiSimpleDropDownDelegate {
    void itemSelected(MdiSimpleDropDown dropDown, String itemLabel, String itemId, int position);
}

package com.teldefen.mdimobilelib;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.androidquery.util.XmlDom;

/**
 * A colour from the config, such as &lt;bgColor&gt;#1a3c6e&lt;/bgColor&gt;.
 */
public class MdiColorInfo {
    public int solidColor = Color.WHITE;

    // null for a missing element; text that is not a colour throws IllegalArgumentException.
    public static MdiColorInfo createFromXml(XmlDom xml) {
        if (xml == null) {
            return null;
        }
        MdiColorInfo info = new MdiColorInfo();
        info.solidColor = Color.parseColor(xml.text().trim());
        return info;
    }

    public Drawable getDrawable() {
        return new ColorDrawable(solidColor);
    }

    public MdiColorInfo duplicate() {
        MdiColorInfo copy = new MdiColorInfo();
        copy.solidColor = solidColor;
        return copy;
    }
}

/*
 * Loads Cordova configuration from the res/xml resource named cordova, falling back to config.
 * getIdentifier returns 0 for a missing resource, and when neither exists nothing is parsed.
 */
package org.apache.cordova;

import android.content.Context;

public class MdiCordovaConfigXmlParser extends ConfigXmlParser {

	@Override
	public void parse(Context action) {

        int id = action.getResources().getIdentifier("cordova", "xml", action.getPackageName());
        if (id == 0) {
            id = action.getResources().getIdentifier("config", "xml", action.getPackageName());
            LOG.i("CordovaLog", "cordova.xml missing, reverting to config.xml");
        }
        if (id == 0) {
            LOG.i("CordovaLog", "cordova.xml missing. Ignoring...");
            return;
        }
        parse(action.getResources().getXml(id));		
	}
}

package com.teldefen.mdimobilelib.uritranslator;

import android.content.Context;

import com.androidquery.util.XmlDom;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decides from the config's &lt;redirects&gt; which URIs leave the app. For example
 * &lt;redirect pattern="^https?://(www\.)?facebook\.com/(.*)$" to="fb://$2" external="true" noPopUp="true"
 * app="true"/&gt;. The first redirect whose pattern is found in a URI
 * decides; a URI that none matches stays in the app unchanged.
 */
public class MdiUriTranslator {
    public boolean launchingExternalApp;
    private List<XmlDom> _redirects;

    public MdiUriTranslator(XmlDom redirects, Context context) {
        _redirects = redirects == null ? new ArrayList<XmlDom>() : redirects.children("redirect");
    }

    public MdiUriTranslatorResult translateUri(String uri) {
        MdiUriTranslatorResult result = new MdiUriTranslatorResult();
        result.translatedUri = uri;
        launchingExternalApp = false;

        for (XmlDom redirect : _redirects) {
            Matcher matcher = Pattern.compile(redirect.attr("pattern")).matcher(uri);
            if (!matcher.find()) {
                continue;
            }
            String to = redirect.attr("to");
            if (to != null && !to.isEmpty()) {
                result.translatedUri = matcher.replaceAll(to);
            }
            result.shouldOpenExternally = "true".equals(redirect.attr("external"));
            result.launchingNoPopUpExternalApp = "true".equals(redirect.attr("noPopUp"));
            launchingExternalApp = "true".equals(redirect.attr("app"));
            break;
        }
        return result;
    }
}

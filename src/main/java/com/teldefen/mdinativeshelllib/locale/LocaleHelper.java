/*
 * Saves the given language code in the default shared preferences, then makes it the process
 * default locale and applies it to the context's resources so later lookups through them use that
 * language.
 */
package com.teldefen.mdinativeshelllib.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Switches the app's language and keeps the choice in the default preferences.
 */
public class LocaleHelper {
    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    public static void setLocale(Context context, String language) {
        // apply() writes in the background, so the saved choice may reach storage after the locale
        // has already been changed.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SELECTED_LANGUAGE, language).apply();

        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // A copy of the current configuration is changed so that only its locale differs from what
        // the resources already use.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}

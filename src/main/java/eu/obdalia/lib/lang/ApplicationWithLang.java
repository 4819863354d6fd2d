package eu.obdalia.lib.lang;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;

import eu.obdalia.lib.preferences.Preferences;

import java.util.Locale;

/**
 * Application whose resources follow a language chosen in preferences instead of the system
 * language.
 */
public abstract class ApplicationWithLang extends Application {

    Resources resourceCache = null;

    /**
     * Reset the cached resource.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The cache is cleared before the super call, so any resource lookup during the super call
        // is rebuilt from the new configuration.
        resetResourceCache();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        // Built lazily and kept until reset. After the stored language changes, resetResourceCache
        // must be called or the old locale stays in use.
        if (resourceCache==null) {
            Locale locale = getSelectedLocale();
            if (locale!=null) {
                // Works on a copy, so the base configuration is left unchanged.
                Configuration configuration = new Configuration(super.getResources().getConfiguration());
                configuration.setLocale(locale);
                resourceCache = createConfigurationContext(configuration).getResources();
            } else {
                resourceCache = super.getResources();
            }
        }
        return resourceCache;
    }

    /**
     * Reset the cached resource.
     */
    public void resetResourceCache() {
        resourceCache = null;
    }


    /**
     * Return the locale that is currently selected. The purpose of this function is to be able to set
     * application language other than system language.
     * @return Selected Locale or null for system langauge.
     */
    public Locale getSelectedLocale() {
        String s = Preferences.getStringUserPreference(this, getLocaleSettingsPrefName(), getLocaleSettingsPrefKey(), null);
        if (s==null) return null;
        // The stored value is a language tag such as "sv" or "en-US".
        return Locale.forLanguageTag(s);
    }

    protected abstract String getLocaleSettingsPrefName();

    protected abstract String getLocaleSettingsPrefKey();

    /**
     * @return A list of locales that are available in the application
     */
    public abstract Locale[] getAvailableLocales();
}

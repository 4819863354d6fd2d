/*
 * Supplies the locale settings for the app's language handling: the preference name "ui" and key
 * "language" where the chosen locale is stored, and the list of offered locales from Constants.
 */
package eu.obdalia.primitivevillage;

import eu.obdalia.lib.lang.ApplicationWithLang;

import java.util.Locale;

public class PVApplication extends ApplicationWithLang {

    @Override
    protected String getLocaleSettingsPrefName() {
        return "ui";
    }

    @Override
    protected String getLocaleSettingsPrefKey() {
        return "language";
    }

    @Override
    public Locale[] getAvailableLocales() {
        return Constants.LOCALES;
    }

}

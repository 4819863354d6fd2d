/*
 * Lets an activity show its strings in a language the user picked and stored in preferences,
 * rather than the device language. getResources builds a Resources object for the stored locale
 * once and caches it until the configuration changes or resetResourceCache is called.
 * setupMaterialAutoCompleteTextView fills a dropdown with the subclass's locales, preselects the
 * stored one, and on a pick writes or removes the preference. A null entry in getAvailableLocales
 * means no override, so the plain system resources are used.
 */
package eu.obdalia.lib.lang;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import eu.obdalia.lib.preferences.Preferences;

import java.util.Locale;

public abstract class ActivityWithLang extends AppCompatActivity {
    /**
     * Resources built for the stored locale; null means the next getResources call rebuilds them.
     */
    Resources resourceCache = null;
    protected abstract String getLocaleSettingsPrefName();
    protected abstract String getLocaleSettingsPrefKey();
    public abstract Locale[] getAvailableLocales();

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        // Clearing the cache first makes the next getResources call rebuild from the new
        // configuration, so the stored locale is applied on top of it again.
        resetResourceCache();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources()
    {
        // With a stored locale on API 17 or newer, the base configuration is copied, given the
        // locale and turned into matching resources through a configuration context; otherwise the
        // activity's own resources are kept.
        if(resourceCache == null) {
            Locale selectedLocale = getSelectedLocale();
            if (selectedLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Configuration config = new Configuration(super.getResources().getConfiguration());
                config.setLocale(selectedLocale);
                resourceCache = createConfigurationContext(config).getResources();
            } else {
                resourceCache = super.getResources();
            }
        }
        return resourceCache;
    }

    public void resetResourceCache() {
        resourceCache = null;
    }

    public Locale getSelectedLocale() {
        // A missing preference returns null, which getResources treats as no override.
        String languageCode = Preferences.getStringUserPreference(this, getLocaleSettingsPrefName(), getLocaleSettingsPrefKey(), null);
        if (languageCode != null) {
            return Locale.forLanguageTag(languageCode);
        }
        else {
            return null;
        }
    }

    public void setupMaterialAutoCompleteTextView(@NonNull MaterialAutoCompleteTextView primaryAutoCompleteTextView, int defaultTextResId, @Nullable View.OnClickListener onSelectionCompleteListener) {
        String prefName = getLocaleSettingsPrefName();
        String prefKey = getLocaleSettingsPrefKey();
        final Locale[] availableLocales = getAvailableLocales();

        // Null entries show the text of defaultTextResId; the others show each locale's name in
        // its own language, so German appears as "Deutsch".
        String[] languageTitles = new String[availableLocales.length];
        for(int i = 0; i < availableLocales.length; i++) {
            if (availableLocales[i] == null) {
                languageTitles[i] = getString(defaultTextResId);
            } else {
                languageTitles[i] = availableLocales[i].getDisplayName(availableLocales[i]);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, languageTitles);
        primaryAutoCompleteTextView.setAdapter(adapter);

        // Set value
        String languageCode = Preferences.getStringUserPreference(this, prefName, prefKey, null);
        // Falls back to the first entry when nothing is stored or when the stored tag matches none
        // of the available locales.
        int defaultIndex = 0;
        if (languageCode != null) {
            Locale currentLocale = Locale.forLanguageTag(languageCode);
            for(int i = 0; i < availableLocales.length; i++) {
                if (currentLocale.equals(availableLocales[i])) {
                    defaultIndex = i;
                    break;
                }
            }
        }
        // Passing false sets the text without filtering the dropdown list.
        primaryAutoCompleteTextView.setText(languageTitles[defaultIndex], false);

        // Notify when selecting
        primaryAutoCompleteTextView.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes availableLocales directly because the adapter was built from the
            // same array in the same order.
            if (availableLocales[position] == null) {
                Preferences.removePreference(this, prefName, prefKey, true);
            } else {
                Preferences.setStringUserPreference(this, prefName, prefKey, availableLocales[position].toLanguageTag(), true);
            }
            if (onSelectionCompleteListener != null) {
                onSelectionCompleteListener.onClick(view);
            }
        });
    }
}

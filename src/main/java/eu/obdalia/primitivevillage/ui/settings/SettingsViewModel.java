package eu.obdalia.primitivevillage.ui.settings;

import androidx.lifecycle.ViewModel;

/**
 * Holds no state; the settings dialog only obtains an instance.
 */
public class SettingsViewModel extends ViewModel {

}

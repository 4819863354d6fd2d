/*
 * Holds no state; BuildingsFragment obtains it from the activity scope.
 */
package eu.obdalia.primitivevillage.ui.buildings;

import androidx.lifecycle.ViewModel;

public class BuildingsViewModel extends ViewModel {
}

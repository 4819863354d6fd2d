/*
 * Empty ViewModel; StatFragment obtains one per fragment instance.
 */
package eu.obdalia.primitivevillage.ui.stat;

import androidx.lifecycle.ViewModel;

public class StatViewModel extends ViewModel {
}

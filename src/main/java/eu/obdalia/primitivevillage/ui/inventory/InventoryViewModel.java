/*
 * Empty view model with no state or behaviour of its own, fetched by InventoryFragment.
 */
package eu.obdalia.primitivevillage.ui.inventory;

import androidx.lifecycle.ViewModel;

public class InventoryViewModel extends ViewModel {
    public InventoryViewModel() { }
}

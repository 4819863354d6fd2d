/*
 * Launches MainActivity for the first time through the shared test base and checks the opening
 * state. Each menu bar holds one view per default menu item, the map exists, and the location,
 * welcome and beta dialogs are all open. The static MainActivity.isActive flag is also set.
 */
package eu.obdalia.primitivevillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import eu.obdalia.primitivevillage.ui.beta.BetaFragment;
import eu.obdalia.primitivevillage.ui.map.LocationFragment;
import eu.obdalia.primitivevillage.ui.map.WelcomeFragment;
import eu.obdalia.primitivevillage.ui.menu.MenuItem;

import org.junit.Test;

public class StartJobTest extends GameTestBase {

    @Test
    public void firstStartShowsMapBarsAndDialogs() {
        MainActivity activity = startFirstTime(false);
        // Compares child views with the array length, so a default entry that gets no view in its
        // bar fails here.
        assertEquals(MenuItem.DEFAULT_TOP_MENU.length, ((ViewGroup) activity.findViewById(R.id.mainTopMenu)).getChildCount());
        assertEquals(MenuItem.DEFAULT_BOTTOM_MENU.length, ((ViewGroup) activity.findViewById(R.id.mainBottomMenu)).getChildCount());
        assertNotNull(map(activity));
        assertNotNull(dialog(activity, LocationFragment.class));
        assertNotNull(dialog(activity, WelcomeFragment.class));
        assertNotNull(dialog(activity, BetaFragment.class));
        assertTrue(MainActivity.isActive);
    }
}

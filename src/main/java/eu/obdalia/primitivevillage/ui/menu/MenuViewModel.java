package eu.obdalia.primitivevillage.ui.menu;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import eu.obdalia.primitivevillage.data.Db;

import java.util.ArrayList;

/**
 * Builds the menu list from the database once per ViewModel instance. Items -1 and -2 are
 * separators that split hidden items, top items and bottom items, in that order.
 */
public class MenuViewModel extends AndroidViewModel {

    // Reference to the database
    Db db = Db.getInstance();

    public MenuViewModel(Application application) {
        super(application);
    }

    ArrayList<MenuItem> cachedList;
    /**
     * Later calls return the same list, so database changes made after the first call do not show
     * until a new ViewModel is created.
     */
    ArrayList<MenuItem> getMenuList() {
        // Load the list if that has not been done yet
        if (cachedList==null) {
            cachedList = new ArrayList<>();
            // Menu items that are not shown
            for (int item : db.getMenuItemsNotInVisibleMenu(getApplication()))
                cachedList.add(new MenuItem(item));
            // Separator
            cachedList.add(new MenuItem(MenuItem.TOP_MENU));
            // Shown menu
            for (int item : db.getTopMenuItems(getApplication()))
                cachedList.add(new MenuItem(item));
            // Separator
            cachedList.add(new MenuItem(MenuItem.BOTTOM_MENU));
            // Shown menu
            for (int item : db.getBottomMenuItems(getApplication()))
                cachedList.add(new MenuItem(item));
        }
        return cachedList;
    }
}

/*
 * Hosts the map fragment between two menu bars built from Db's menu item ids, and ties the
 * screen's lifetime to the game's shared singletons. onCreate applies the stored color mode and
 * prepares Resource, billing and location. It then adds the map once, wires the menu and
 * failed-action observers, and registers the device with the server. The bars keep items and views
 * in two parallel lists: buildMenuBars refills them when the menu changes, and updateMenuBars
 * redraws them on each world update. onResume and onPause set isActive and pass the world's
 * notifications between cancel and save.
 */
package eu.obdalia.primitivevillage;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;

import eu.obdalia.lib.devicecheck.PlayIntegrity;
import eu.obdalia.lib.fcm.FcmHelper;
import eu.obdalia.lib.lang.ActivityWithLang;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Resource;
import eu.obdalia.primitivevillage.network.PlayIntegrityAction;
import eu.obdalia.primitivevillage.network.SetFcmTokenAction;
import eu.obdalia.primitivevillage.ui.failedaction.FailedActionFragment;
import eu.obdalia.primitivevillage.ui.map.MapFragment;
import eu.obdalia.primitivevillage.ui.menu.MenuFragment;
import eu.obdalia.primitivevillage.ui.menu.MenuItem;
import eu.obdalia.primitivevillage.ui.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The map screen between the top and bottom menu bars.
 */
public class MainActivity extends ActivityWithLang {

    /**
     * True while the activity is in front; read from the push service's thread.
     */
    public static volatile boolean isActive = false;

    /**
     * Parallel to barViews: entry i of each belongs to the same button, with the top bar's buttons
     * first and the bottom bar's after.
     */
    private final ArrayList<MenuItem> barItems = new ArrayList<>();
    private final ArrayList<View> barViews = new ArrayList<>();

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setDefaultNightMode runs before super.onCreate so the activity is created in the chosen
        // mode. A stored index outside ACTUAL_COLOR_MODES, such as -1, is ignored and the default
        // mode stays.
        int colorMode = Preferences.getIntUserPreference(this, "ui", "color_mode", 0);
        if (colorMode >= 0 && colorMode < SettingsFragment.ACTUAL_COLOR_MODES.length)
            AppCompatDelegate.setDefaultNightMode(SettingsFragment.ACTUAL_COLOR_MODES[colorMode]);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // What the screens rely on before they run.
        Resource.init(this);
        Db.getInstance().getBilling(this);
        PVLocationSingleton.getInstance().setupLocationHandling(this);

        // After a recreation the fragment manager restores the map fragment itself, so adding it
        // again would stack a second one. commitNow adds it before onCreate goes on.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.mainMap, MapFragment.newInstance())
                    .commitNow();
        }

        findViewById(R.id.mainMenuButton).setOnClickListener(v -> {
            FragmentManager fm = getSupportFragmentManager();
            // The tag check keeps a second tap from opening another menu while one is already
            // shown.
            if (fm.findFragmentByTag(MenuFragment.class.getName()) == null)
                MenuFragment.newInstance().show(fm, MenuFragment.class.getName());
        });
        Db.getInstance().getMenuUpdated().observe(this, updated -> buildMenuBars());
        Db.getInstance().getUpdated().observe(this, updated -> updateMenuBars());
        // Drawn once here as well, so the bars are filled even before menuUpdated reports a
        // change.
        buildMenuBars();

        PVNetwork network = PVNetwork.getInstance(this);
        network.getFailedUpdated().observe(this, updated -> {
            FragmentManager fm = getSupportFragmentManager();
            // The dialog opens only when a failed action is waiting and no failed-action dialog is
            // already showing.
            if (network.getFirstFailed() != null && fm.findFragmentByTag(FailedActionFragment.class.getName()) == null)
                FailedActionFragment.newInstance().show(fm, FailedActionFragment.class.getName());
        });

        // Register the device with the server: push token and integrity check.
        FcmHelper.getTokenIfNeeded(this, false, "device", "fcm_time",
                token -> network.addAction(new SetFcmTokenAction(token)));
        PlayIntegrity.checkDeviceIfNeeded(this, "device", "check_time", "key", false,
                new PlayIntegrity.Listener() {
                    @Override
                    public void onPlayIntegritySuccess(String res, long nonceTime) {
                        // Posted to the UI thread so network.addAction runs there, whichever
                        // thread calls the listener. The error case also queues an action, passing
                        // the exception.
                        runOnUiThread(() -> network.addAction(new PlayIntegrityAction(res, nonceTime)));
                    }

                    @Override
                    public void onPlayIntegrityError(Exception e) {
                        runOnUiThread(() -> network.addAction(new PlayIntegrityAction(e)));
                    }
                }, null);
    }

    private void buildMenuBars() {
        // Both lists are cleared together so their indexes keep matching, since updateMenuBars
        // pairs them by index.
        barItems.clear();
        barViews.clear();
        fillMenuBar(findViewById(R.id.mainTopMenu), Db.getInstance().getTopMenuItems(this));
        fillMenuBar(findViewById(R.id.mainBottomMenu), Db.getInstance().getBottomMenuItems(this));
        updateMenuBars();
    }

    private void fillMenuBar(LinearLayout bar, List<Integer> ids) {
        // The bar's old buttons are removed first, so a rebuild never shows a button twice.
        bar.removeAllViews();
        for (int id : ids) {
            MenuItem item = new MenuItem(id);
            View view = item.createView(this);
            view.setOnClickListener(v -> item.onClick(this));
            bar.addView(view);
            barItems.add(item);
            barViews.add(view);
        }
    }

    private void updateMenuBars() {
        for (int i = 0; i < barItems.size(); i++) {
            // Each button redraws from the current world, which relies on buildMenuBars having
            // filled items and views in the same order.
            barItems.get(i).updateView(barViews.get(i), Db.getInstance().getWorld());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        MessageQueue.getInstance().setActivity(this);
        Db.getInstance().getBilling(this).onResume();
        // The world's notifications are cancelled while the game is in front and handed back to
        // saveNotifications in onPause.
        Db.getInstance().getWorld().cancelNotifications(this);
        updateMenuBars();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        Db.getInstance().getWorld().saveNotifications(this);
    }
}

/*
 * Describes one entry of the game menu, identified by an int id, and turns that id into an icon, a
 * title, a compact view and a click action. Positive ids name screens or actions, and the negative
 * ids TOP_MENU and BOTTOM_MENU mark the two heading rows of the editable list. For the village,
 * inventory and auto entries, createView builds a FrameLayout with an icon at child 0 and counters
 * at children 1 and 2. updateView later rewrites those children by index, so the two methods must
 * agree on child order. onClick opens the dialog for the id, checking for an open copy first, or,
 * for the server entry, queues a network submit.
 */
package eu.obdalia.primitivevillage.ui.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.PVNetwork;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.Util;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Resource;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.network.WorldSubmitAction;
import eu.obdalia.primitivevillage.ui.account.AccountFragment;
import eu.obdalia.primitivevillage.ui.auto.AutoFragment;
import eu.obdalia.primitivevillage.ui.buildings.BuildingsFragment;
import eu.obdalia.primitivevillage.ui.chat.ChatFragment;
import eu.obdalia.primitivevillage.ui.debug.DebugFragment;
import eu.obdalia.primitivevillage.ui.events.EventLogFragment;
import eu.obdalia.primitivevillage.ui.help.HelpFragment;
import eu.obdalia.primitivevillage.ui.help.HelpViewModel;
import eu.obdalia.primitivevillage.ui.hints.HintsFragment;
import eu.obdalia.primitivevillage.ui.info.InfoFragment;
import eu.obdalia.primitivevillage.ui.inventory.InventoryFragment;
import eu.obdalia.primitivevillage.ui.settings.SettingsFragment;
import eu.obdalia.primitivevillage.ui.shop.ShopFragment;
import eu.obdalia.primitivevillage.ui.stat.StatFragment;
import eu.obdalia.primitivevillage.ui.trade.TradeFragment;
import eu.obdalia.primitivevillage.ui.village.VillageFragment;
import eu.obdalia.primitivevillage.ui.worlds.WorldsFragment;

import java.util.ArrayList;

public class MenuItem {

    /**
     * Heading ids are negative so that isMenuHeading can tell them apart from screen ids with a
     * single sign test.
     */
    public static final int TOP_MENU = -1;
    public static final int BOTTOM_MENU = -2;

    public static final int ACCOUNT = 1;
    public static final int CHAT = 2;
    public static final int EVENTS = 3;
    public static final int HELP = 4;
    public static final int INVENTORY = 5;
    public static final int SERVER = 6;
    public static final int SETTINGS = 7;
    public static final int SHOP = 8;
    public static final int VILLAGE = 9;
    public static final int DEBUG = 10;
    public static final int TRADE = 11;
    public static final int HINTS = 12;
    public static final int WORLDS = 13;
    public static final int INFO = 14;
    public static final int BUILDINGS = 15;
    public static final int STATISTICS = 16;
    public static final int AUTO = 18;

    /**
     * Holds the sixteen selectable ids. DEBUG is left out, so it can be opened only by code that
     * adds its id directly.
     */
    public static final ArrayList<Integer> ALL = new ArrayList<>();
    static {
        ALL.add(ACCOUNT);
        ALL.add(CHAT);
        ALL.add(BUILDINGS);
        ALL.add(AUTO);
        ALL.add(EVENTS);
        ALL.add(HELP);
        ALL.add(INVENTORY);
        ALL.add(SERVER);
        ALL.add(SETTINGS);
        ALL.add(SHOP);
        ALL.add(TRADE);
        ALL.add(VILLAGE);
        ALL.add(HINTS);
        ALL.add(STATISTICS);
        ALL.add(WORLDS);
        ALL.add(INFO);
    }


    /**
     * Starting contents of the two menus. SHOP appears in both arrays, so the same screen can sit
     * in the top and bottom menus at once.
     */
    public static Integer[] DEFAULT_TOP_MENU = new Integer[] {VILLAGE, INVENTORY, BUILDINGS, SHOP, HINTS, HELP};
    public static Integer[] DEFAULT_BOTTOM_MENU = new Integer[] {CHAT, ACCOUNT, SHOP, SETTINGS, AUTO};


    /**
     * Either one of the constants above or a heading id. Any other value still works: it falls to
     * the default branches, which give the generic icon, a numbered unknown title and a
     * not-implemented message on click.
     */
    int id;
    public MenuItem(int id) {
        this.id = id;
    }

    /**
     * Heading ids, DEBUG and unknown ids all get the generic R.drawable.menu icon.
     */
    int getImage() {
        switch(id) {
            case ACCOUNT: return R.drawable.menu_account;
            case CHAT: return R.drawable.menu_chat;
            case EVENTS: return R.drawable.menu_events;
            case HELP: return R.drawable.menu_help;
            case INVENTORY: return R.drawable.menu_inventory2;
            case SERVER: return R.drawable.menu_server;
            case SETTINGS: return R.drawable.menu_settings;
            case SHOP: return R.drawable.menu_supporter;
            case VILLAGE: return R.drawable.menu_village;
            case TRADE: return R.drawable.menu_trade2;
            case HINTS: return R.drawable.menu_hints;
            case WORLDS: return R.drawable.menu_map;
            case INFO: return R.drawable.menu_info;
            case BUILDINGS: return R.drawable.menu_buildings;
            case STATISTICS: return R.drawable.menu_chart;
            case AUTO: return R.drawable.menu_automode;
            default: return R.drawable.menu;
        }
    }

    /**
     * Every id except DEBUG is looked up in string resources, and DEBUG returns a fixed English
     * word. An unknown id is passed as the argument of generalUnknownN, so the title still shows
     * which id it was.
     */
    CharSequence getTitle(Context context) {
        switch(id) {
            case TOP_MENU: return context.getString(R.string.menuTopMenu);
            case BOTTOM_MENU: return context.getString(R.string.menuBottomMenu);
            case ACCOUNT: return context.getString(R.string.accountTitle);
            case CHAT: return context.getString(R.string.chatTitle);
            case EVENTS: return context.getString(R.string.eventsTitle);
            case HELP: return context.getString(R.string.helpTitle);
            case INVENTORY: return context.getString(R.string.inventoryTitle);
            case SERVER: return context.getString(R.string.serverTitle);
            case SETTINGS: return context.getString(R.string.settingsTitle);
            case SHOP: return context.getString(R.string.shopTitle);
            case VILLAGE: return context.getString(R.string.villageTitle);
            case DEBUG: return "Debug";
            case TRADE: return context.getString(R.string.tradeTitle);
            case HINTS: return context.getString(R.string.hintsTitle);
            case WORLDS: return context.getString(R.string.worldsTitle);
            case INFO: return context.getString(R.string.aboutTitle);
            case BUILDINGS: return context.getString(R.string.buildingsTitle);
            case STATISTICS: return context.getString(R.string.statTitle);
            case AUTO: return context.getString(R.string.autoTitle);
            default: return context.getString(R.string.generalUnknownN, id);
        }
    }

    /**
     * Only headings have a subtitle, the drag hint. Other rows get an empty string so that a
     * recycled row does not keep an old hint.
     */
    CharSequence getSubtitle(Context context) {
        if(this.isMenuHeading())
            return context.getString(R.string.menuDragInfo);

        return "";
    }

    public boolean isMenuHeading() {
        return (this.id < 0);
    }

    public int getId() {
        return id;
    }

    /**
     * Refreshes the counters on a view created by createView
     */
    public void updateView(View view, World world) {
        // Children are read by index and cast, so the view must come from createView for the same
        // id. Ids other than these three are left alone, matching the plain ImageView that
        // createView returns for them.
        switch(id) {
            case VILLAGE: {
            FrameLayout layout = (FrameLayout)view;
                TextView text = (TextView)layout.getChildAt(1);
                // Population and idle workers are read from Db's current world, not from the world
                // argument, which only the INVENTORY case uses.
                text.setText(Integer.toString(Db.getInstance().getWorld().getVillagePopulation()));
                text = (TextView)layout.getChildAt(2);
                text.setText(Integer.toString(Db.getInstance().getWorld().getIdleWorkers()));
                break;
            }
            case INVENTORY: {
                FrameLayout layout = (FrameLayout)view;
                TextView text = (TextView)layout.getChildAt(1);
                // Carry load is shown as the ratio of weight to maximum times 100, rounded to a
                // whole number by %.0f. For example, a ratio of 0.746 shows "75%".
                text.setText(String.format("%.0f%%", world.getInventoryWeight() / world.getMaxCarryWeight() * 100.0));
                text = (TextView)layout.getChildAt(2);
                // The bottom counter is the share of in-building storage space that the village
                // inventory fills, formatted the same way as the carry load.
                text.setText(String.format("%.0f%%", Resource.getInBuildingStorage(world.getVillageInventory()) / world.getTotalInBuildingStorageSpace() * 100.0));
                break;
            }
            case AUTO: {
                FrameLayout layout = (FrameLayout)view;
                TextView text = (TextView)layout.getChildAt(1);
                String timeString = "";
                // Non-supporters always see an empty label, and so does anyone whose stored end
                // time is not in the future.
                if(Db.getInstance().isSupporter()) {
                    // The end time is a millisecond timestamp kept in user preferences. A missing
                    // value reads as 0, which is always in the past, so nothing is shown.
                    long autoEnd = Preferences.getLongUserPreference(view.getContext(), "ui", "automode_until", 0);
                    long currTime = System.currentTimeMillis();
                    if(autoEnd > currTime) {
                        // The label shows time remaining, not the end time. For example, an end
                        // time 90000 ms after now passes 90000 to formatShortTime.
                        timeString = Util.formatShortTime(view.getContext(), autoEnd-currTime, false);
                    }
                }

                text.setText(timeString);
                break;
            }
        }
    }

    /**
     * Icon size in pixels, shared by all items. 0 means it has not been read yet, so the dimension
     * resource is loaded once, on the first createView call.
     */
    static int menuSizeCache = 0;

    public View createView(Context context) {
        if (menuSizeCache == 0)
            menuSizeCache = (int)context.getResources().getDimension(R.dimen.menuSize);

        // These are LinearLayout parameters, so the returned view is meant to go into a
        // LinearLayout row. Weight 1 on every item splits the row's spare width equally among
        // them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;


        // Only VILLAGE, INVENTORY and AUTO get a FrameLayout with counters. Each one adds the icon
        // first and the text fields after it, which gives the child indexes 1 and 2 that
        // updateView relies on.
        if (id == VILLAGE) {
            // Use a frame layout
            FrameLayout layout = new FrameLayout(context);
            layout.setLayoutParams(params);

            // Image
            ImageView icon = new ImageView(context);
            FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(menuSizeCache, menuSizeCache);
            // Here the icon sits left and vertically centred, leaving the right edge free for the
            // two counters stacked top and bottom.
            imgParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            icon.setLayoutParams(imgParams);
            icon.setImageResource(getImage());
            layout.addView(icon);

            // Text field population
            TextView text = new TextView(context);
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The text colour and the shadow are opposite in dark and light mode, so the counter
            // stays readable when it overlaps the icon.
            text.setTextColor(ImageUtil.usingDarkMode(context) ? Color.WHITE : Color.BLACK);
            text.setShadowLayer(2,0,0, ImageUtil.usingDarkMode(context) ? Color.BLACK : Color.WHITE);
            textParams.gravity = Gravity.RIGHT | Gravity.TOP;
            text.setLayoutParams(textParams);
            // Filled at creation from Db's world, so the counter is correct before the first
            // updateView call.
            text.setText(Integer.toString(Db.getInstance().getWorld().getVillagePopulation()));
            layout.addView(text);

            // Text field idle workers
            text = new TextView(context);
            textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            text.setTextColor(ImageUtil.usingDarkMode(context) ? Color.WHITE : Color.BLACK);
            text.setShadowLayer(2,0,0, ImageUtil.usingDarkMode(context) ? Color.BLACK : Color.WHITE);
            textParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            text.setLayoutParams(textParams);
            text.setText(Integer.toString(Db.getInstance().getWorld().getIdleWorkers()));
            layout.addView(text);

            return layout;
        }
        else if(id == INVENTORY) {
            // The world is fetched once here and used for both percentage labels, which use the
            // same formulas as updateView.
            World world = Db.getInstance().getWorld();
            // Use a frame layout
            FrameLayout layout = new FrameLayout(context);
            layout.setLayoutParams(params);

            // Image
            ImageView icon = new ImageView(context);
            FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(menuSizeCache, menuSizeCache);
            imgParams.gravity = Gravity.LEFT | Gravity.TOP;
            icon.setLayoutParams(imgParams);
            icon.setImageResource(getImage());
            layout.addView(icon);

            // Text field inventory weight
            TextView text = new TextView(context);
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            text.setTextColor(ImageUtil.usingDarkMode(context) ? Color.WHITE : Color.BLACK);
            text.setShadowLayer(2,0,0, ImageUtil.usingDarkMode(context) ? Color.BLACK : Color.WHITE);
            textParams.gravity = Gravity.RIGHT | Gravity.TOP;
            text.setLayoutParams(textParams);
            text.setText(String.format("%.0f%%", world.getInventoryWeight() / world.getMaxCarryWeight() * 100.0));
            layout.addView(text);

            // Text field building weight
            text = new TextView(context);
            textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            text.setTextColor(ImageUtil.usingDarkMode(context) ? Color.WHITE : Color.BLACK);
            text.setShadowLayer(2,0,0, ImageUtil.usingDarkMode(context) ? Color.BLACK : Color.WHITE);
            textParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            text.setLayoutParams(textParams);
            text.setText(String.format("%.0f%%", Resource.getInBuildingStorage(world.getVillageInventory()) / world.getTotalInBuildingStorageSpace() * 100.0));
            layout.addView(text);

            return layout;
        }
        else if(id == AUTO) {
            // Use a frame layout
            FrameLayout layout = new FrameLayout(context);
            layout.setLayoutParams(params);

            // Image
            ImageView icon = new ImageView(context);
            FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(menuSizeCache, menuSizeCache);
            // The icon is centred at the top and the bold time label is centred over it.
            imgParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            icon.setLayoutParams(imgParams);
            icon.setImageResource(getImage());
            layout.addView(icon);

            // Text field remaining auto mode time
            TextView text = new TextView(context);
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            text.setTextColor(ImageUtil.usingDarkMode(context) ? Color.WHITE : Color.BLACK);
            text.setShadowLayer(2,0,0, ImageUtil.usingDarkMode(context) ? Color.BLACK : Color.WHITE);
            textParams.gravity = Gravity.CENTER;
            text.setLayoutParams(textParams);
            text.setTypeface(text.getTypeface(), Typeface.BOLD);
            // Starts blank because creation does not check supporter status or the stored end
            // time. The remaining time appears only after updateView runs.
            text.setText("");
            layout.addView(text);

            return layout;
        }
        else {
            // All other ids, including headings and DEBUG, become a bare icon with the same
            // weighted layout parameters.
            ImageView icon = new ImageView(context);
            icon.setImageResource(getImage());
            icon.setLayoutParams(params);
            return icon;
        }
    }

    public void onClick(FragmentActivity activity) {
        // The application context is used for strings and for PVNetwork, and the fragment manager
        // is used for dialogs. Each dialog case first looks for a fragment tagged with the
        // dialog's class name, so repeated taps do not stack copies.
        Context context = activity.getApplicationContext();
        FragmentManager fm = activity.getSupportFragmentManager();
        switch(id) {
            case ACCOUNT: {
                if (fm.findFragmentByTag(AccountFragment.class.getName()) == null) AccountFragment.newInstance().show(fm, AccountFragment.class.getName());
                break;
            }
            case CHAT: {
                if (fm.findFragmentByTag(ChatFragment.class.getName()) == null) ChatFragment.newInstance().show(fm, ChatFragment.class.getName());
                break;
            }
            case EVENTS: {
                if (fm.findFragmentByTag(EventLogFragment.class.getName()) == null) EventLogFragment.newInstance().show(fm, EventLogFragment.class.getName());
                break;
            }
            case HELP: {
                // The episode is set on the activity-scoped HelpViewModel before the open-dialog
                // check. A help dialog that is already showing therefore still receives the
                // GENERAL episode.
                HelpViewModel helpViewModel = new ViewModelProvider(activity).get(HelpViewModel.class);
                helpViewModel.setEpisode(HelpFragment.GENERAL);
                if (fm.findFragmentByTag(HelpFragment.class.getName()) == null) HelpFragment.newInstance().show(fm, HelpFragment.class.getName());
                break;
            }
            case INVENTORY: {
                if (fm.findFragmentByTag(InventoryFragment.class.getName()) == null) InventoryFragment.newInstance().show(fm, InventoryFragment.class.getName());
                break;
            }
            case SERVER: {
                // The "sending" message is queued even when the world has no name. In that case no
                // submit action is added.
                MessageQueue.addMessage(new Message(activity.getString(R.string.serverSending), -1));
                World world = Db.getInstance().getWorld();
                if(world.getName() != null) {
                    PVNetwork.getInstance(context).addAction(new WorldSubmitAction(world));
                }
                break;
            }
            case SETTINGS: {
                if (fm.findFragmentByTag(SettingsFragment.class.getName()) == null) SettingsFragment.newInstance().show(fm, SettingsFragment.class.getName());
                break;
            }
            case SHOP: {
                if (fm.findFragmentByTag(ShopFragment.class.getName()) == null) ShopFragment.newInstance().show(fm, ShopFragment.class.getName());
                break;
            }
            case VILLAGE: {
                if (fm.findFragmentByTag(VillageFragment.class.getName()) == null) VillageFragment.newInstance().show(fm, VillageFragment.class.getName());
                break;
            }
            case DEBUG: {
                if (fm.findFragmentByTag(DebugFragment.class.getName()) == null) DebugFragment.newInstance().show(fm, DebugFragment.class.getName());
                break;
            }
            case TRADE: {
                if (fm.findFragmentByTag(TradeFragment.class.getName()) == null) TradeFragment.newInstance().show(fm, TradeFragment.class.getName());
                break;
            }
            case HINTS: {
                if (fm.findFragmentByTag(HintsFragment.class.getName()) == null) HintsFragment.newInstance().show(fm, HintsFragment.class.getName());
                break;
            }
            case WORLDS: {
                if (fm.findFragmentByTag(WorldsFragment.class.getName()) == null) WorldsFragment.newInstance().show(fm, WorldsFragment.class.getName());
                break;
            }
            case INFO: {
                if (fm.findFragmentByTag(InfoFragment.class.getName()) == null) InfoFragment.newInstance().show(fm, InfoFragment.class.getName());
                break;
            }
            case BUILDINGS: {
                if (fm.findFragmentByTag(BuildingsFragment.class.getName()) == null) BuildingsFragment.newInstance().show(fm, BuildingsFragment.class.getName());
                break;
            }
            case STATISTICS: {
                if (fm.findFragmentByTag(StatFragment.class.getName()) == null) StatFragment.newInstance().show(fm, StatFragment.class.getName());
                break;
            }
            case AUTO: {
                if (fm.findFragmentByTag(AutoFragment.class.getName()) == null) AutoFragment.newInstance().show(fm, AutoFragment.class.getName());
                break;
            }
            default: {
                // Reached by the heading ids and any unknown id, so tapping a heading row in the
                // editor shows this message with the heading's title.
                MessageQueue.addMessage(new Message("Not yet implemented: " + getTitle(context), -1));
            }
        }
    }
}

/*
 * Keeps the client's shared game state in one lazily created instance: a static World, the
 * player's account, the chat log, the list of other worlds and cached per-world details. setData
 * is the entry point for server JSON; it sends each known key to its store, posts a change signal,
 * and queues network load actions when chat ids skip ahead or world details are missing. Observers
 * watch the LiveData fields, and most of them carry only a timestamp meaning "reread now". Menu
 * layout and selected comparison worlds are stored as int-array user preferences in the "ui"
 * group; the comparison selection is read from preferences on first request.
 */
package eu.obdalia.primitivevillage.data;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.PVBilling;
import eu.obdalia.primitivevillage.PVNetwork;
import eu.obdalia.primitivevillage.network.ChatLoadAction;
import eu.obdalia.primitivevillage.network.OtherWorldLoadAction;
import eu.obdalia.primitivevillage.ui.menu.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Db {
    /**
     * Volatile so that the double-checked locking in getInstance never lets another thread see a
     * reference to a half-built object.
     */
    private static volatile Db INSTANCE;
    /**
     * Static, so it belongs to the class rather than the instance; getWorld hands out this same
     * object on every call.
     */
    static World world = new World();
    /**
     * Holds System.currentTimeMillis from the last change; observers only need to see that a new
     * value arrived, not what it is.
     */
    MutableLiveData<Long> updated = new MutableLiveData<>();
    MutableLiveData<Long> menuUpdated = new MutableLiveData<>();
    MutableLiveData<Account> myAccount = new MutableLiveData<>();
    private PVBilling billing = null;
    MutableLiveData<Long> chatUpdated = new MutableLiveData<>();
    /**
     * setData only appends, and only a message whose id is one above the last (apart from the
     * first message into an empty list), so ids stay ascending and gapless; the getter returns
     * this live list, not a copy.
     */
    ArrayList<ChatMessage> chatMessages = new ArrayList<>();
    MutableLiveData<Long> otherWorldsUpdated = new MutableLiveData<>();
    ArrayList<OtherWorld> otherWorlds = new ArrayList<>();
    MutableLiveData<Long> otherWorldsDataUpdated = new MutableLiveData<>();
    SparseArray<OtherWorld> otherWorldsData = new SparseArray<>();
    /**
     * Maps world id to a counter: 0 means selected; a positive value means deselected, rising by
     * one on each later removal until it passes 10 and the entry is dropped.
     */
    MutableLiveData<SparseIntArray> selectedCompareWorlds = new MutableLiveData<>();

    public static Db getInstance() {
        if (INSTANCE == null) {
            synchronized (Db.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Db();
                }
            }
        }
        return INSTANCE;
    }

    public static boolean hasInstance() {
        return INSTANCE != null;
    }

    private Db() {
    }

    public World getWorld() {
        return world;
    }

    public LiveData<Long> getUpdated() {
        return updated;
    }

    public void setUpdated() {
        updated.postValue(System.currentTimeMillis());
    }

    public LiveData<Long> getMenuUpdated() {
        return menuUpdated;
    }

    /**
     * Returns the items in MenuItem.ALL that are in neither the top nor the bottom list, in the
     * order of ALL.
     */
    public List<Integer> getMenuItemsNotInVisibleMenu(Context context) {
        List<Integer> topMenu = getTopMenuItems(context);
        List<Integer> bottomMenu = getBottomMenuItems(context);

        ArrayList<Integer> otherMenu = new ArrayList<>();
        for (int item : MenuItem.ALL) {
            if (topMenu.contains(item) || bottomMenu.contains(item)) continue;
            otherMenu.add(item);
        }

        return otherMenu;
    }

    /**
     * A stored list is cleaned in place and returned; with nothing stored, the default array is
     * wrapped by Arrays.asList, giving a fixed-size list backed by that array. The result is null
     * only when nothing is stored and def is null.
     */
    private List<Integer> getSomeMenuItems(Context context, String key, Integer[] def) {
        List<Integer> some = Preferences.getIntArrUserPreference(context, "ui", key);
        if (some != null) {
            Iterator<Integer> it = some.iterator();
            while (it.hasNext()) {
                Integer nr = it.next();

                // Old Menu items no longer relevant
                if (!MenuItem.ALL.contains(nr)) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // looping.
                    it.remove();
                }
            }

            return some;
        }

        return (def == null ? null : Arrays.asList(def));
    }

    public List<Integer> getTopMenuItems(Context context) {
        return getSomeMenuItems(context, "menu_top", MenuItem.DEFAULT_TOP_MENU);
    }

    public List<Integer> getBottomMenuItems(Context context) {
        return getSomeMenuItems(context, "menu_bottom", MenuItem.DEFAULT_BOTTOM_MENU);
    }

    /**
     * data is a flat list with heading markers: items before any heading go to "other", a heading
     * with id -1 switches to top, -2 to bottom, and other headings keep the current target.
     * Example: [a, H(-1), b, c, H(-2), d] gives other [a], top [b, c], bottom [d].
     */
    public void saveMenu(Context context, ArrayList<MenuItem> data) {
        ArrayList<Integer> otherMenu = new ArrayList<>();
        ArrayList<Integer> topMenu = new ArrayList<>();
        ArrayList<Integer> bottomMenu = new ArrayList<>();

        ArrayList<Integer> someMenu = otherMenu;
        for (MenuItem item : data) {
            if (item.isMenuHeading()) {
                if (item.getId() == -1) {
                    someMenu = topMenu;
                } else if (item.getId() == -2) {
                    someMenu = bottomMenu;
                }
            } else {
                someMenu.add(item.getId());
            }
        }
        Preferences.setIntArrUserPreference(context, "ui", "menu_top", topMenu);
        Preferences.setIntArrUserPreference(context, "ui", "menu_bottom", bottomMenu);
        Preferences.setIntArrUserPreference(context, "ui", "menu_other", otherMenu);

        // Signals observers to reread the menu lists from preferences.
        menuUpdated.postValue(System.currentTimeMillis());
    }

    public void resetMenu(Context context) {
        Preferences.setStringUserPreference(context, "ui", "menu_top", null, false);
        Preferences.setStringUserPreference(context, "ui", "menu_bottom", null, false);
        Preferences.setStringUserPreference(context, "ui", "menu_other", null, false);

        menuUpdated.postValue(System.currentTimeMillis());
    }

    /**
     * Created on first request with the application context, so the instance is not tied to the
     * caller's Activity.
     */
    public PVBilling getBilling(Context context) {
        if (billing == null) {
            billing = new PVBilling(context.getApplicationContext());
        }
        return billing;
    }

    /**
     * Each key is handled independently, but a JSONException stops every key after the one that
     * failed and is only recorded to Crashlytics.
     */
    public void setData(Context context, JSONObject obj, boolean on_connect) {
        try {
            if (obj.has("me")) {
                myAccount.postValue(new Account(obj.getJSONObject("me")));
            }
            if (obj.has("chat")) {
                JSONArray chat = obj.getJSONArray("chat");

                // 0 stands for "no local messages yet".
                int lastMessage = 0;
                if (!chatMessages.isEmpty()) {
                    lastMessage = chatMessages.get(chatMessages.size() - 1).id;
                }

                boolean added = false;
                boolean missingMessages = false;
                for (int i = 0; i < chat.length(); i++) {
                    ChatMessage message = new ChatMessage(chat.getJSONObject(i));
                    // Accepted only if it is exactly the next id, or if the list is empty and this
                    // is not a connect payload. Example: last id 5, incoming 6, 7, 9 gives 6 and 7
                    // appended and 9 flagging a gap; ids of 5 or lower are dropped as already
                    // held.
                    if ((message.id == lastMessage + 1) || (lastMessage == 0 && !on_connect)) {
                        chatMessages.add(message);
                        lastMessage = message.id;
                        added = true;
                    } else if (message.id > lastMessage + 1) {
                        missingMessages = true;
                    }
                }
                if (added) {
                    chatUpdated.postValue(System.currentTimeMillis());
                }
                if (missingMessages) {
                    // One ChatLoadAction per payload, however many gaps it showed.
                    PVNetwork.getInstance(context).addAction(new ChatLoadAction());
                }
            }
            if (obj.has("chatm")) {
                // A single pushed message, checked against the same next-id rule as the batch
                // above.
                ChatMessage message = new ChatMessage(obj.getJSONObject("chatm"));

                int lastMessage = 0;
                if (!chatMessages.isEmpty()) {
                    lastMessage = chatMessages.get(chatMessages.size() - 1).id;
                }

                boolean missingMessages = false;
                if (message.id == lastMessage + 1 || (lastMessage == 0 && !on_connect)) {
                    chatMessages.add(message);
                    chatUpdated.postValue(System.currentTimeMillis());
                } else if (message.id > lastMessage + 1) {
                    missingMessages = true;
                }
                if (missingMessages) {
                    PVNetwork.getInstance(context).addAction(new ChatLoadAction());
                }
            }
            if (obj.has("ows")) {
                // Parsed into temp first, so a parse error partway through leaves the previous
                // list unchanged.
                ArrayList<OtherWorld> temp = new ArrayList<>();
                JSONArray ows = obj.getJSONArray("ows");
                for (int i = 0; i < ows.length(); i++) {
                    temp.add(new OtherWorld(ows.getJSONObject(i)));
                }
                otherWorlds.clear();
                otherWorlds.addAll(temp);

                otherWorldsUpdated.postValue(System.currentTimeMillis());
            }
            if (obj.has("owd")) {
                OtherWorld world = new OtherWorld(obj.getJSONObject("owd"));
                // Keyed by world id, so newer details for the same world replace older ones.
                otherWorldsData.put(world.getId(), world);

                otherWorldsDataUpdated.postValue(System.currentTimeMillis());
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public LiveData<Account> getMyAccount() {
        return myAccount;
    }

    public LiveData<Long> getChatUpdated() {
        return chatUpdated;
    }

    public ArrayList<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    public LiveData<Long> getOtherWorldsUpdated() {
        return otherWorldsUpdated;
    }

    public ArrayList<OtherWorld> getOtherWorlds() {
        return otherWorlds;
    }

    public LiveData<SparseIntArray> getSelectedCompareWorlds(Context context) {
        if (selectedCompareWorlds.getValue() == null) {
            // loadSelectedWorlds uses postValue, which applies the value later on the main thread,
            // so getValue right after a first load can still be null and
            // getSelectedCompareWorldsOnlySelected then returns an empty list.
            loadSelectedWorlds(context);
        }

        return selectedCompareWorlds;
    }

    public ArrayList<Integer> getSelectedCompareWorldsOnlySelected(Context context) {
        SparseIntArray worlds = getSelectedCompareWorlds(context).getValue();
        ArrayList<Integer> data = new ArrayList<>();

        if (worlds != null) {
            for (int i = 0; i < worlds.size(); i++) {
                // Only entries with counter 0 are currently selected; positive counters are
                // recently removed worlds.
                if (worlds.valueAt(i) == 0) {
                    data.add(worlds.keyAt(i));
                }
            }
        }

        return data;
    }

    public void addSelectedCompareWorld(Context context, int world) {
        SparseIntArray worlds = selectedCompareWorlds.getValue();
        if (worlds == null) {
            worlds = new SparseIntArray();
        }

        // Setting 0 selects the world and clears any removal counter it had.
        worlds.put(world, 0);

        selectedCompareWorlds.postValue(worlds);
        saveSelectedWorlds(context, worlds);
    }

    public void removeSelectedCompareWorld(Context context, int world) {
        SparseIntArray worlds = selectedCompareWorlds.getValue();
        if (worlds == null) {
            worlds = new SparseIntArray();
        }

        // Remove old worlds not viewed in a time
        for (int i = worlds.size() - 1; i >= 0; i--) {
            // Runs from the end so removeAt does not shift entries not yet visited, and put on an
            // existing key updates it in place. Example: {4:0, 7:3, 9:11}, removing 5 drops 9,
            // turns 7 into 4, leaves 4 selected, and adds 5:1.
            final int cnt = worlds.valueAt(i);

            if (cnt > 10) {
                worlds.removeAt(i);
            } else if (cnt > 0) {
                worlds.put(worlds.keyAt(i), cnt + 1);
            }
        }

        // The removed world starts counting at 1, even if it was selected (0) before.
        worlds.put(world, 1);

        selectedCompareWorlds.postValue(worlds);
        saveSelectedWorlds(context, worlds);
    }

    /**
     * Stored as flat pairs [key, value, key, value, ...]; {4:0, 5:1} becomes [4, 0, 5, 1].
     */
    private void saveSelectedWorlds(Context context, SparseIntArray worlds) {
        ArrayList<Integer> temp = new ArrayList<>();

        if (worlds != null) {
            for (int i = 0; i < worlds.size(); i++) {
                temp.add(worlds.keyAt(i));
                temp.add(worlds.valueAt(i));
            }
        }

        Preferences.setIntArrUserPreference(context, "ui", "compare_worlds", temp);
    }

    private void loadSelectedWorlds(Context context) {
        ArrayList<Integer> temp = Preferences.getIntArrUserPreference(context, "ui", "compare_worlds");
        SparseIntArray worlds = new SparseIntArray();

        if (temp != null) {
            while (!temp.isEmpty()) {
                // Java evaluates arguments left to right, so the first remove yields the key and
                // the second its value.
                worlds.put(temp.remove(0), temp.remove(0));
            }
        }

        selectedCompareWorlds.postValue(worlds);
    }

    public LiveData<Long> getOtherWorldsDataUpdated() {
        return otherWorldsDataUpdated;
    }

    /**
     * Returns the cached details or null; on null it queues a load, and the result arrives later
     * through setData's "owd" branch and otherWorldsDataUpdated. Each call made while the details
     * are still missing queues another load.
     */
    public OtherWorld getOtherWorldData(Context context, int w_id) {
        OtherWorld world = otherWorldsData.get(w_id);

        if (world == null) {
            PVNetwork.getInstance(context).addAction(new OtherWorldLoadAction(w_id));
        }

        return world;
    }

    /**
     * Reads the billing field that getBilling creates.
     */
    public boolean isSupporter() {
        return billing.hasBought("sub_supporter1");
    }
}

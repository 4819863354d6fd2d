/*
 * Reads a summary of another village from a JSON object: its update time, ids, names, size,
 * population, gold and an optional event log parsed into Event objects. It also formats a title
 * and a last-updated subtitle for display.
 */
package eu.obdalia.primitivevillage.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** This keeps the information about one of any other known "worlds", the villages that we see.
 * Holds the extract of the updated village that includes a list of events.
 * */
public class OtherWorld {
    long lastUpdated;
    int id;
    String villageName;
    int accountId;
    String accountName;
    int size;
    int population;
    int gold;
    ArrayList<Event> eventLog;

    /**
     * Every key except "e" is required and throws JSONException when absent; a missing event array
     * leaves an empty log. "tu" arrives in seconds and is stored in milliseconds.
     */
    public OtherWorld(JSONObject jsonObj) throws JSONException {
        lastUpdated = jsonObj.getLong("tu") * 1000L;
        id = jsonObj.getInt("i");
        villageName = jsonObj.getString("n");
        accountId = jsonObj.getInt("ai");
        accountName = jsonObj.getString("an");
        size = jsonObj.getInt("s");
        population = jsonObj.getInt("p");
        gold = jsonObj.getInt("g");
        this.eventLog = new ArrayList<>();
        JSONArray eventArr = jsonObj.optJSONArray("e");
        if (eventArr != null) {
            for (int i = 0; i < eventArr.length(); i++) {
                eventLog.add(new Event(eventArr.getJSONObject(i)));
            }
        }
    }

    public CharSequence getTitle(Context context) {
        // Village name and account name, then size, population and gold in parentheses, separated
        // by spaces.
        return String.format("%1$s %2$s (%3$d %4$d %5$d)", villageName, accountName, size, population, gold);
    }

    public CharSequence getSubtitle(Context context) {
        // Shows lastUpdated as a year-month-day date followed by a 24-hour hour:minute time.
        return String.format("%1$tF %1$tR", new Date(lastUpdated));
    }

    public int getId() {
        return id;
    }

    public ArrayList<Event> getEventLog() {
        // Returns the list itself, so callers share it with this object.
        return eventLog;
    }

    public String getVillageName() {
        return villageName;
    }
}

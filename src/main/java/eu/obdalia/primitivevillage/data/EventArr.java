/*
 * Holds a named, ordered list of events and saves it as a JSON object with a version number, the
 * name and an "events" array built from Event.toJSON, reading it back through Event's JSON
 * constructor. Callers can take the events whose device time has passed off the front of the list.
 */
package eu.obdalia.primitivevillage.data;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A named list of events that can be saved as and read from a JSON string. */

public class EventArr {
    String name;
    ArrayList<Event> list;

    public EventArr(String name, ArrayList<Event> list) {
        this.name = name;
        this.list = list;
    }

    /**
     * On a JSONException the error is logged and reported, and the object keeps whatever was read
     * up to that point: an empty list and null name if the header was bad, or the events before a
     * bad one.
     */
    public EventArr(String jsonString) {
        list = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(jsonString);
            obj.getInt("version"); // Required, throws if missing
            this.name = obj.getString("name");
            JSONArray eventsArr = obj.getJSONArray("events");
            for (int i = 0; i < eventsArr.length(); i++)
                list.add(new Event(eventsArr.getJSONObject(i)));
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("MESSAGES", "While reading upcoming events", e);
        }
    }

    /** Save the eventArray content as a JSON string. */
    public String toJSONString() {
        // A null or empty list is saved as null rather than as an empty array.
        if (list == null || list.isEmpty()) {
            return null;
        } else {
            try {
                JSONObject obj = new JSONObject();
                obj.put("version", 1);
                obj.put("name", name);
                JSONArray arr = new JSONArray();
                int i = 0;
                for (Event event : list) {
                    arr.put(i++, event.toJSON());
                }
                obj.put("events", arr);
                return obj.toString();
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e("MESSAGES", "While saving upcoming events", e);
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    /** Extract the first events that happened before a certain device time. */
    public ArrayList<Event> extractPassedEvents(long deviceTime) {
        ArrayList<Event> result = new ArrayList<>();
        if (list != null) {
            // Stops at the first event that is not strictly earlier, so the list must be in time
            // order. With times 10, 20, 5 and a cutoff of 15, only 10 is returned, leaving 20 and
            // 5.
            while (!list.isEmpty() && list.get(0).getDeviceTime() < deviceTime) {
                result.add(list.remove(0));
            }
        }
        return result;
    }

    public boolean isEmpty() {
        return list == null || list.isEmpty();
    }

    public long getFirstDeviceTime() {
        // Requires a non-empty list; check isEmpty first.
        return list.get(0).getDeviceTime();
    }

    @Override
    @NonNull
    public String toString() {
        return "EventArr{" +
                "name='" + name + '\'' +
                ", list=" + list +
                '}';
    }
}

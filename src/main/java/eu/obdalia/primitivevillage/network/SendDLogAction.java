/*
 * Uploads a batch of game events to "store_log_d.php" as {"i": gameId, "e": [event JSON...]}. The
 * request is marked NetworkActionSilentFail and returns null from getText. It keeps the exact list
 * it was given, so getSentEvents returns that same list and callers can tell which events this
 * request carried.
 */
package eu.obdalia.primitivevillage.network;

import android.content.Context;

import eu.obdalia.lib.networksimple.NetworkAction;
import eu.obdalia.lib.networksimple.NetworkActionSilentFail;
import eu.obdalia.primitivevillage.data.Event;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendDLogAction extends NetworkAction implements NetworkActionSilentFail {

    String gameId;
    ArrayList<Event> sentEvents;

    @Override
    public String getUrlPart() {
        return "store_log_d.php";
    }

    public SendDLogAction(String gameId, ArrayList<Event> events) {
        this.gameId = gameId;
        this.sentEvents = events;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONArray events = new JSONArray();
        // A null list still sends the game id with an empty "e" array. Each event is serialized by
        // its own toJSON, in list order.
        if (sentEvents != null) {
            for (Event event : sentEvents) {
                events.put(event.toJSON());
            }
        }
        return new JSONObject()
                .put("i", gameId)
                .put("e", events);
    }

    /**
     * Returns the list reference passed to the constructor, not a copy.
     */
    public ArrayList<Event> getSentEvents() {
        return sentEvents;
    }

    @Override
    public CharSequence getText(Context context) {
        return null;
    }
}

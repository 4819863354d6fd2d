/*
 * Request that fetches chat messages. It sends the id of the last message held in the local Db as
 * the "ci" field.
 */
package eu.obdalia.primitivevillage.network;

import android.content.Context;

import eu.obdalia.lib.networksimple.NetworkAction;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.ChatMessage;
import eu.obdalia.primitivevillage.data.Db;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatLoadAction extends NetworkAction {
    int lastId;

    /**
     * Reads the Db singleton at construction, so the id reflects the messages stored at that
     * moment, not when the request is sent. It takes the last list entry's id: ids 5, 7, 9 give 9,
     * and a null or empty list leaves 0.
     */
    public ChatLoadAction() {
        ArrayList<ChatMessage> ar = Db.getInstance().getChatMessages();
        lastId = 0;
        if (ar != null && ar.size() > 0) {
            lastId = ar.get(ar.size()-1).getId();
        }
    }

    @Override
    public CharSequence getText(Context c) {
        return c.getString(R.string.actionLoadChatMessages);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("ci", lastId);
    }

    @Override
    public String getUrlPart() {
        return "chat_load.php";
    }
}

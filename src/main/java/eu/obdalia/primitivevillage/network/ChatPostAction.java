/*
 * Posts a chat message as an extended chat load. Because it subclasses ChatLoadAction, the
 * implicit super constructor fixes lastId from the Db, and the body builds on the load body.
 */
package eu.obdalia.primitivevillage.network;

import android.content.Context;

import eu.obdalia.primitivevillage.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits lastId from ChatLoadAction
 */
public class ChatPostAction extends ChatLoadAction {
    String message;
    String currentWorldId;

    public ChatPostAction(String _message, String _currentWorldId) {
        message = _message;
        currentWorldId = _currentWorldId;
    }

    @Override
    public CharSequence getText(Context c) {
        return c.getString(R.string.actionPostChatMessage);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Starts from the parent's object holding "ci", then adds "m" for the text and "wi" for
        // the world id, giving e.g. {"ci":9,"m":...,"wi":...}.
        return super.toJSON().put("m", message).put("wi", currentWorldId);
    }

    @Override
    public String getUrlPart() {
        return "chat_post.php";
    }
}

/*
 * Loads one other world's info, identified by the integer id passed in at construction and sent as
 * the "i" field to the other-world load endpoint.
 */
package eu.obdalia.primitivevillage.network;

import android.content.Context;

import eu.obdalia.lib.networksimple.NetworkAction;
import eu.obdalia.primitivevillage.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherWorldLoadAction extends NetworkAction {
    int worldId;

    public OtherWorldLoadAction(int _worldId) {
        this.worldId = _worldId;
    }

    @Override
    public CharSequence getText(Context c) {
        return c.getString(R.string.actionLoadOtherWorldInfo);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // This is an int field, so unlike the string fields it is always present in the body, even
        // when 0.
        return new JSONObject().put("i", worldId);
    }

    @Override
    public String getUrlPart() {
        return "otherworld_load.php";
    }
}

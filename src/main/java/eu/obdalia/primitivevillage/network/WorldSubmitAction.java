/*
 * Saves a World on the server by nesting the world's own JSON form under the "w" key of the
 * request body sent to the save endpoint.
 */
package eu.obdalia.primitivevillage.network;

import android.content.Context;

import eu.obdalia.lib.networksimple.NetworkAction;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.World;

import org.json.JSONException;
import org.json.JSONObject;

public class WorldSubmitAction extends NetworkAction {
    World world;

    public WorldSubmitAction(World _world) {
        world = _world;
    }

    @Override
    public CharSequence getText(Context c) {
        return c.getString(R.string.actionSaveOnServer);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // The world is serialised each time this is called, so edits made to the referenced World
        // after construction are included. A null world throws NullPointerException here.
        return new JSONObject().put("w", world.toJSON());
    }

    @Override
    public String getUrlPart() {
        return "world_save.php";
    }
}

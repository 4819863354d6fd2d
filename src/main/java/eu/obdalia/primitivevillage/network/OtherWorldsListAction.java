/*
 * Parameterless request for the list of other worlds; only its label and endpoint path distinguish
 * it.
 */
package eu.obdalia.primitivevillage.network;

import android.content.Context;

import eu.obdalia.lib.networksimple.NetworkAction;
import eu.obdalia.primitivevillage.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherWorldsListAction extends NetworkAction {

    @Override
    public CharSequence getText(Context c) {
        return c.getString(R.string.actionLoadOtherWorldsList);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Returns null rather than an empty object, as AccountLoadMeAction does, so no parameters
        // are supplied.
        return null;
    }

    @Override
    public String getUrlPart() {
        return "otherworld_list.php";
    }
}

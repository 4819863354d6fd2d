/*
 * Parameterless request that loads the current account's info. It has no fields and differs from
 * the others only in its label and endpoint.
 */
package eu.obdalia.primitivevillage.network;

import android.content.Context;

import eu.obdalia.lib.networksimple.NetworkAction;
import eu.obdalia.primitivevillage.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountLoadMeAction extends NetworkAction {

    @Override
    public CharSequence getText(Context c) {
        return c.getString(R.string.actionLoadAccountInfo);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Returns null instead of an empty JSONObject, so this action contributes no body at all.
        return null;
    }

    @Override
    public String getUrlPart() {
        return "account_load_me.php";
    }
}

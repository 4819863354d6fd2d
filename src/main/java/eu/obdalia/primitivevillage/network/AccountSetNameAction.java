/*
 * Network request that sets the account's user name, sending the given name as the single "n"
 * field of its JSON body to the set-name endpoint.
 */
package eu.obdalia.primitivevillage.network;

import android.content.Context;

import eu.obdalia.lib.networksimple.NetworkAction;
import eu.obdalia.primitivevillage.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSetNameAction extends NetworkAction {
    String name;

    public AccountSetNameAction(String _name) {
        name = _name;
    }

    @Override
    public CharSequence getText(Context c) {
        return c.getString(R.string.actionSetUsername);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // A null name leaves the "n" key out, because org.json's put removes a key given a null
        // value.
        return new JSONObject().put("n", name);
    }

    @Override
    public String getUrlPart() {
        return "account_set_name.php";
    }
}

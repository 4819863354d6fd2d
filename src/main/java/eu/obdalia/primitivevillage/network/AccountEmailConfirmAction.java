/*
 * Network request that confirms an email address. It carries the address and a code, and its three
 * overrides supply a UI label, a JSON body and the endpoint path.
 */
package eu.obdalia.primitivevillage.network;

import android.content.Context;

import eu.obdalia.lib.networksimple.NetworkAction;
import eu.obdalia.primitivevillage.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountEmailConfirmAction extends NetworkAction {
    String email = null;
    String code = null;

    public AccountEmailConfirmAction(String _email, String _code) {
        email = _email;
        code = _code;
    }

    @Override
    public CharSequence getText(Context c) {
        return c.getString(R.string.actionConfirmEmail);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // The body holds the address under "m" and the code under "c". org.json's put removes a
        // key whose value is null, so an unset field is simply absent.
        return new JSONObject().put("m", email).put("c", code);
    }

    @Override
    public String getUrlPart() {
        return "account_email_confirm.php";
    }
}

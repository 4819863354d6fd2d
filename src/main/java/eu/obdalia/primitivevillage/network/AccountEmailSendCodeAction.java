/*
 * Network request that asks for a code to be sent to an email address, with a label, a one-field
 * JSON body and the endpoint path.
 */
package eu.obdalia.primitivevillage.network;

import android.content.Context;

import eu.obdalia.lib.networksimple.NetworkAction;
import eu.obdalia.primitivevillage.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountEmailSendCodeAction extends NetworkAction {
    String email;

    public AccountEmailSendCodeAction(String _email) {
        email = _email;
    }

    @Override
    public CharSequence getText(Context c) {
        return c.getString(R.string.actionSetEmail);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // This uses the same "m" key as the confirm action, so both requests name the address the
        // same way.
        return new JSONObject().put("m", email);
    }

    @Override
    public String getUrlPart() {
        return "account_email_send_code.php";
    }
}

/*
 * Network request that asks "account_recover_send_code.php" to send a recovery code to the given
 * email. The body is a single "m" field holding the email, and the progress text comes from a
 * string resource.
 */
package eu.obdalia.primitivevillage.network;

import android.content.Context;

import eu.obdalia.lib.networksimple.NetworkAction;
import eu.obdalia.primitivevillage.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountRecoverSendCodeAction extends NetworkAction {

    String email;

    public AccountRecoverSendCodeAction(String email) {
        this.email = email;
    }

    @Override
    public String getUrlPart() {
        return "account_recover_send_code.php";
    }

    @Override
    public CharSequence getText(Context context) {
        return context.getString(R.string.accountRecoverRequestingCode);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("m", email);
    }

}

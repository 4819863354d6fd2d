/*
 * Network request that confirms an account recovery by sending the user's email and the code they
 * received to "account_recover_confirm.php". The progress text comes from the actionRecoverConfirm
 * string resource.
 */
package eu.obdalia.primitivevillage.network;

import android.content.Context;

import eu.obdalia.lib.networksimple.NetworkAction;
import eu.obdalia.primitivevillage.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountRecoverConfirmAction extends NetworkAction {

    String email;
    String code;

    public AccountRecoverConfirmAction(String email, String code) {
        this.email = email;
        this.code = code;
    }

    @Override
    public String getUrlPart() {
        return "account_recover_confirm.php";
    }

    @Override
    public CharSequence getText(Context context) {
        return context.getString(R.string.actionRecoverConfirm);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Short keys: "m" holds the email and "c" holds the code, both taken unchanged from the
        // constructor.
        return new JSONObject()
                .put("m", email)
                .put("c", code);
    }

}

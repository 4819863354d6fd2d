/*
 * Sends the device's notification token string under key "t" to the endpoint that stores it,
 * labelled as setting the notification identifier.
 */
package eu.obdalia.primitivevillage.network;

import android.content.Context;

import eu.obdalia.lib.networksimple.NetworkAction;
import eu.obdalia.primitivevillage.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SetFcmTokenAction extends NetworkAction {
    String token;

    public SetFcmTokenAction(String _token) {
        token = _token;
    }

    @Override
    public CharSequence getText(Context c) {
        return c.getString(R.string.actionSetNotificationIdentifier);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // A null token drops the "t" key, since org.json's put removes keys given null.
        return new JSONObject().put("t", token);
    }

    @Override
    public String getUrlPart() {
        return "device_set_fcmtoken.php";
    }
}

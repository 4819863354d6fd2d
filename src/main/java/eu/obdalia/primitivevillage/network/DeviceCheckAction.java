/*
 * Device check request carrying a timestamp and the jws string. It implements the
 * NetworkActionSilentFail marker interface and, unlike the other actions, provides no label.
 */
package eu.obdalia.primitivevillage.network;

import android.content.Context;

import eu.obdalia.lib.networksimple.NetworkAction;
import eu.obdalia.lib.networksimple.NetworkActionSilentFail;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCheckAction extends NetworkAction implements NetworkActionSilentFail {
    long time;
    String jws;

    public DeviceCheckAction(long _time, String _jws) {
        time = _time;
        jws = _jws;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("t", time).put("jws", jws);
    }

    @Override
    public CharSequence getText(Context c) {
        // Null label: this is the only action here without display text, and it is paired with the
        // silent-fail interface.
        return null;
    }

    @Override
    public String getUrlPart() {
        return "device_check.php";
    }
}

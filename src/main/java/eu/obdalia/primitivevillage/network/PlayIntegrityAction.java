/*
 * Sends a Play Integrity result to "device_check_pi.php" as fields "t" (token) and "tt" (time).
 * One constructor carries a real token and its time. The other turns an exception into an error
 * string via PlayIntegrity.getErrorToString. The class is marked NetworkActionSilentFail and
 * returns null from getText.
 */
package eu.obdalia.primitivevillage.network;

import android.content.Context;

import eu.obdalia.lib.devicecheck.PlayIntegrity;
import eu.obdalia.lib.networksimple.NetworkAction;
import eu.obdalia.lib.networksimple.NetworkActionSilentFail;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayIntegrityAction extends NetworkAction implements NetworkActionSilentFail {

    String token;
    long time;

    @Override
    public String getUrlPart() {
        return "device_check_pi.php";
    }

    public PlayIntegrityAction(String token, long time) {
        this.token = token;
        this.time = time;
    }

    /**
     * Error path: time is never assigned here, so it keeps the long default 0 and the request is
     * sent with "tt" set to 0.
     */
    public PlayIntegrityAction(Exception exception) {
        token = PlayIntegrity.getErrorToString("ERROR", exception);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("t", token)
                .put("tt", time);
    }

    @Override
    public CharSequence getText(Context context) {
        return null;
    }
}

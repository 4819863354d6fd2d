package eu.obdalia.lib.networksimple;

import android.content.Context;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request sent by Network. equals decides duplicate suppression in Network.addAction. result
 * is filled from the "a" field of a RESP_OK response.
 */
public abstract class NetworkAction {

    int loopPrevCounter = 0;
    public int updateLoopPrevCounter() {
        // Post-increment: this returns the count from before the call, so the first call gives 0.
        return loopPrevCounter++;
    }

    protected JSONObject result;

    /**
     * Set action result.
     * @param action Action result object
     * @return This object
     */
    public NetworkAction setResult(JSONObject action) {
        this.result = action;
        return this;
    }

    /**
     * Return action result.
     * @return Result object, or null if not set.
     */
    public JSONObject getResult() {
        return result;
    }

    public abstract JSONObject toJSON() throws JSONException;

    /**
     * Return the request method to use. See {@link Request.Method} for details it maps
     * directly the values. Default is POST.
     */
    public int getRequestMethod() {
        return Request.Method.POST;
    }

    /**
     * Return text describing the action, e.g. "Save new item location". May be null of no text
     * is presented to user.
     * @param context Context object
     * @return Textual description of action
     */
    public abstract CharSequence getText(Context context);

    /**
     * If action implies a GET then return a relative URL to a specific object, this part is
     * added to the server path when sent. Default value is no extra path is added to server path.
     * @return Relative URL part from server.
     */
    public String getUrlPart() {
        return "";
    }
}

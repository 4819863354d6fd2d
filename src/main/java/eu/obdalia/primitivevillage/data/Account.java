/*
 * Holds an account's id, name and email from server JSON keys "i", "n" and "m"; absent keys give 0
 * or an empty string.
 */
package eu.obdalia.primitivevillage.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {

    int id;
    String name;
    String email;

    public Account(JSONObject json) throws JSONException {
        id = json.optInt("i");
        name = json.optString("n");
        email = json.optString("m");
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}

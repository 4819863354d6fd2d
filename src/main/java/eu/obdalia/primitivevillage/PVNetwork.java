/*
 * Game-specific network layer: it builds each action's server URL, supplies the device id, stores
 * server data in the database and reacts to finished actions. handleActionResponse checks the
 * action against three types and turns each one's "r" result code into a user-facing message. The
 * two getInstance methods return the shared instance kept by the base class, one with a context
 * and one without.
 */
package eu.obdalia.primitivevillage;

import android.content.Context;

import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.networksimple.Network;
import eu.obdalia.lib.networksimple.NetworkAction;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.network.AccountEmailConfirmAction;
import eu.obdalia.primitivevillage.network.AccountEmailSendCodeAction;
import eu.obdalia.primitivevillage.network.WorldSubmitAction;

import org.json.JSONException;
import org.json.JSONObject;

public class PVNetwork extends Network {

    public PVNetwork(Context context) {
        super(context);
    }

    public static PVNetwork getInstance() {
        return (PVNetwork) getInstance(PVNetwork.class);
    }

    public static PVNetwork getInstance(Context context) {
        return (PVNetwork) getInstance(context, PVNetwork.class);
    }

    @Override
    protected String getServerUrl(NetworkAction action) {
        // Every action's URL is this base plus the action's own part.
        // The base is the system property "pv.server" when set, e.g. a stand-in on 127.0.0.1.
        return System.getProperty("pv.server", "https://game-server.example/pv/") + action.getUrlPart();
    }

    @Override
    protected void setData(Context context, JSONObject data) throws JSONException {
        // Server replies are stored with the flag false, whereas the push path passes true.
        Db.getInstance().setData(context, data, false);
    }

    @Override
    protected String getDeviceId() {
        // The installation key stored under "device"/"key" in preferences serves as the device id
        // sent to the server.
        return Preferences.getInstallationKey(applicationContext, "device", "key");
    }

    @Override
    protected void handleActionResponse(Context context, NetworkAction action) throws JSONException {
        if (action instanceof WorldSubmitAction) {
            // A missing result code reads as 0, and any code other than AR_DONE is shown with the
            // raw code appended to the failure text.
            int res = action.getResult().optInt("r", 0);
            if (res == Constants.AR_DONE) {
                World world = Db.getInstance().getWorld();
                // The send time is set before saveIfNeeded, so the save made here already sees it.
                world.setLastSentToServer(System.currentTimeMillis());
                world.saveIfNeeded(context);
                MessageQueue.addMessage(new Message(context.getString(R.string.serverSaved), -1));
            } else {
                MessageQueue.addMessage(new Message(context.getString(R.string.serverFailedSaving) + res, -1));
            }
        }

        // The checks are separate ifs rather than else-if, so an action of any other type adds no
        // message at all.
        if (action instanceof AccountEmailSendCodeAction) {
            int res = action.getResult().optInt("r", 0);
            if (res == Constants.AR_DONE) {
                MessageQueue.addMessage(new Message(context.getString(R.string.accountRecoverCheckEmail), 0));
            } else {
                MessageQueue.addMessage(new Message(context.getString(R.string.accountRecoverFailedGettingCode) + res, 0));
            }
        }

        if (action instanceof AccountEmailConfirmAction) {
            int res = action.getResult().optInt("r", 0);
            if (res == Constants.AR_DONE) {
                MessageQueue.addMessage(new Message(context.getString(R.string.accountRecoverEmailSet), 0));
            } else {
                MessageQueue.addMessage(new Message(context.getString(R.string.accountRecoverEmailFailed) + res, 0));
            }
        }
    }
}

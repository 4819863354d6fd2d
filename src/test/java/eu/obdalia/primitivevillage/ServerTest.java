package eu.obdalia.primitivevillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.data.Account;
import eu.obdalia.primitivevillage.data.ChatMessage;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Event;
import eu.obdalia.primitivevillage.data.OtherWorld;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.network.AccountEmailConfirmAction;
import eu.obdalia.primitivevillage.network.AccountEmailSendCodeAction;
import eu.obdalia.primitivevillage.network.AccountSetNameAction;
import eu.obdalia.primitivevillage.network.ChatLoadAction;
import eu.obdalia.primitivevillage.network.ChatPostAction;
import eu.obdalia.primitivevillage.network.OtherWorldLoadAction;
import eu.obdalia.primitivevillage.network.OtherWorldsListAction;
import eu.obdalia.primitivevillage.network.WorldSubmitAction;
import eu.obdalia.primitivevillage.ui.account.AccountFragment;
import eu.obdalia.primitivevillage.ui.account.AccountRecoverFragment;
import eu.obdalia.primitivevillage.ui.failedaction.FailedActionFragment;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class ServerTest extends GameTestBase {

    static final String EMAIL = "ugg@cave.example";

    PVNetwork network() {
        return PVNetwork.getInstance(app);
    }

    Account account() {
        return Db.getInstance().getMyAccount().getValue();
    }

    /** Whether the player was shown that message (MessageQueue logs each one). */
    boolean said(int text) {
        return ShadowLog.getLogsForTag("MESS").stream().anyMatch(l -> l.msg.contains(app.getString(text)));
    }

    String key() {
        return Preferences.getInstallationKey(app, "device", "key");
    }

    /** The code the server sent by email: by installation key in emailCodes, by email in recoverCodes. */
    String sentCode(String map, String key) {
        Object code = ((Map<?, ?>) ReflectionHelpers.getField(server, map)).get(key);
        return code instanceof JSONObject ? ((JSONObject) code).optString("c") : (String) code;
    }

    /** Enters the email in the set-email / recover dialog and asks for a code; returns the code sent. */
    String askCode(View dialog, String map, String key) {
        ((EditText) dialog.findViewById(R.id.accountRecoverEmail)).setText(EMAIL);
        dialog.findViewById(R.id.accountRecoverEmailSubmit).performClick();
        waitFor("code", () -> sentCode(map, key) != null);
        return sentCode(map, key);
    }

    void enterCode(View dialog, String code) {
        ((EditText) dialog.findViewById(R.id.accountRecoverCode)).setText(code);
        dialog.findViewById(R.id.accountRecoverSubmitCode).performClick();
    }

    /** Opens the account dialog from the bottom bar; it loads the account. */
    View accountDialog(MainActivity activity) {
        barItem(activity, 1, false).performClick();
        waitFor("account", () -> account() != null);
        return dialog(activity, AccountFragment.class).getView();
    }

    /** Submits a named village with one event, as the server menu entry does. */
    void submitWorld() {
        World world = Db.getInstance().getWorld();
        world.genWorld(app);
        world.setName("Ugg's cave");
        world.addEvent(new Event(Event.POPULATION_AMOUNT).setVillagePopulation(3));
        network().addAction(new WorldSubmitAction(world));
        waitFor("saved", () -> world.getLastSentToServer() > 0);
    }

    @Test
    public void accountLoadedRenamedAndEmailSetOnlyWithItsCode() {
        MainActivity activity = start();
        View view = accountDialog(activity);
        EditText name = view.findViewById(R.id.accountName);
        assertEquals("Player 1", name.getText().toString());
        name.setText("Ugg");
        view.findViewById(R.id.accountSetName).performClick();
        waitFor("rename", () -> "Ugg".equals(account().getName()));

        view.findViewById(R.id.accountEmailButton).performClick();
        idle(200);
        View email = dialog(activity, AccountRecoverFragment.class).getView();
        String code = askCode(email, "emailCodes", key());
        waitFor("code sent", () -> said(R.string.accountRecoverCheckEmail));
        enterCode(email, code.equals("0000") ? "1111" : "0000");
        waitFor("refusal", () -> said(R.string.accountRecoverEmailFailed));
        assertEquals("", account().getEmail());

        enterCode(email, code);
        waitFor("email set", () -> EMAIL.equals(account().getEmail()));
        assertTrue(said(R.string.accountRecoverEmailSet));
        idle(200);
        assertNull(dialog(activity, AccountRecoverFragment.class));
        assertEquals(EMAIL, ((TextView) view.findViewById(R.id.accountEmail)).getText().toString());
    }

    @Test
    public void recoveryMovesDeviceToAccountHoldingEmail() throws Exception {
        network().addAction(new AccountSetNameAction("Ugg"));
        network().addAction(new AccountEmailSendCodeAction(EMAIL));
        waitFor("code sent", () -> said(R.string.accountRecoverCheckEmail));
        network().addAction(new AccountEmailConfirmAction(EMAIL, sentCode("emailCodes", key())));
        waitFor("email set", () -> said(R.string.accountRecoverEmailSet));

        // Another phone: a new installation, with an account of its own.
        Preferences.setStringUserPreference(app, "device", "key", "another phone", true);
        setStatic(Db.class, "INSTANCE", null);
        MainActivity activity = start();
        View view = accountDialog(activity);
        assertEquals("Player 2", account().getName());
        view.findViewById(R.id.accountMergeButton).performClick();
        idle(200);
        View recover = dialog(activity, AccountRecoverFragment.class).getView();
        enterCode(recover, askCode(recover, "recoverCodes", EMAIL));
        waitFor("recovered", () -> "Ugg".equals(account().getName()));
        assertEquals(EMAIL, account().getEmail());
        idle(200);
        assertNull(dialog(activity, AccountRecoverFragment.class));
    }

    @Test
    public void chatPostedAndLoadedInOrder() throws Exception {
        network().addAction(new ChatPostAction("Hello", null));
        waitFor("first", () -> Db.getInstance().getChatMessages().size() == 1);
        network().addAction(new ChatPostAction("Anyone?", null));
        waitFor("second", () -> Db.getInstance().getChatMessages().size() == 2);

        setStatic(Db.class, "INSTANCE", null); // the app starts again
        network().addAction(new ChatLoadAction());
        waitFor("load", () -> Db.getInstance().getChatMessages().size() == 2);
        ArrayList<ChatMessage> chat = Db.getInstance().getChatMessages();
        assertEquals(1, chat.get(0).getId());
        assertEquals("Hello", chat.get(0).getText());
        assertEquals(2, chat.get(1).getId());
        assertEquals("Anyone?", chat.get(1).getText());
    }

    @Test
    public void submittedWorldIsSavedAndListedWithItsEvents() {
        submitWorld();
        assertTrue(said(R.string.serverSaved));

        network().addAction(new OtherWorldsListAction());
        waitFor("list", () -> !Db.getInstance().getOtherWorlds().isEmpty());
        OtherWorld listed = Db.getInstance().getOtherWorlds().get(0);
        assertEquals("Ugg's cave", listed.getVillageName());
        assertNull(Db.getInstance().getOtherWorldData(app, listed.getId())); // asks the server
        waitFor("world", () -> Db.getInstance().getOtherWorldsDataUpdated().getValue() != null);
        OtherWorld loaded = Db.getInstance().getOtherWorldData(app, listed.getId());
        assertEquals(1, loaded.getEventLog().size());
        assertEquals(Event.POPULATION_AMOUNT, loaded.getEventLog().get(0).getAction());
    }

    @Test
    public void refusedRequestIsOfferedForRetryWhichThenWorks() {
        MainActivity activity = start();
        network().addAction(new OtherWorldLoadAction(1)); // no such village on the server yet
        waitFor("failed", () -> network().getFirstFailed() != null);
        idle(200);
        FailedActionFragment failed = dialog(activity, FailedActionFragment.class);
        assertNotNull(failed);
        assertEquals(app.getString(R.string.actionLoadOtherWorldInfo),
                ((TextView) failed.getView().findViewById(R.id.failedActionActionTitle)).getText().toString());

        submitWorld();
        failed.getView().findViewById(R.id.failedActionRetry).performClick();
        waitFor("world", () -> Db.getInstance().getOtherWorldsDataUpdated().getValue() != null);
        assertNull(network().getFirstFailed());
        idle(200);
        assertNull(dialog(activity, FailedActionFragment.class));
    }
}

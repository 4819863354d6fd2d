/*
 * Stands in for the game's server: a small HTTP server that answers the client's network actions
 * (see primitivevillage/network/) in the reply form the client reads, keeping its state in memory.
 */
package eu.obdalia.primitivevillage.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.obdalia.primitivevillage.Constants;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's server. Every request is a POST of
 * {"i":{"d":{"i":installationKey,"v":version}},"a":action}; the last path segment names the
 * action, whatever comes before it. Replies are {"r":1,"d":{...}?,"a":{...}?}, or {"r":6} for a
 * malformed request or an unknown action. Start with {@code java ... GameServerStub PORT}.
 */
public class GameServerStub {

    /** Status of the reply when the request was read and answered. */
    static final int RESP_OK = 1;
    /** Status of the reply to a malformed request or an unknown action. */
    static final int RESP_SERVER_ERROR = 6;
    /** Action result "r" when the action was refused, e.g. a wrong code. */
    static final int AR_FAILED = 2;
    /** Resource type of gold in an inventory. */
    static final int GOLD = 6;

    HttpServer server;

    /** Accounts {i, n, m} by installation key; several keys may hold the same account. */
    final HashMap<String, JSONObject> accounts = new HashMap<>();
    int lastAccountId = 0;
    /** Email codes sent, by installation key: {m, c}. */
    final HashMap<String, JSONObject> emailCodes = new HashMap<>();
    /** Recovery codes sent, by email. */
    final HashMap<String, String> recoverCodes = new HashMap<>();
    /** Chat messages in id order; a message's id is its position + 1. */
    final ArrayList<JSONObject> chat = new ArrayList<>();
    /** Saved worlds by account id + "/" + game id, in order of first save. */
    final LinkedHashMap<String, KeptWorld> worlds = new LinkedHashMap<>();
    int lastWorldId = 0;
    final Random random = new Random();

    /** A world as last saved, with the numeric id the server gave it. */
    static class KeptWorld {
        int id;
        JSONObject account;
        JSONObject world;
    }

    public static void main(String[] args) throws IOException {
        GameServerStub stub = new GameServerStub();
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Game server stand-in listening on http://127.0.0.1:" + stub.getPort() + "/pv/");
    }

    /**
     * Starts serving on 127.0.0.1.
     * @param port Port, 0 for a free one (see getPort)
     */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String part = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        try {
            reply = answer(part, new JSONObject(body)).toString();
        } catch (JSONException | RuntimeException e) {
            reply = "{\"r\":" + RESP_SERVER_ERROR + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Carries out one action. A missing key the action needs throws JSONException, which the
     * caller answers with status 6.
     */
    JSONObject answer(String part, JSONObject request) throws JSONException {
        String key = request.getJSONObject("i").getJSONObject("d").getString("i");
        JSONObject account = accounts.get(key);
        if (account == null) {
            lastAccountId++;
            account = new JSONObject().put("i", lastAccountId).put("n", "Player " + lastAccountId);
            accounts.put(key, account);
        }
        JSONObject reply = new JSONObject().put("r", RESP_OK);
        JSONObject data = new JSONObject();
        JSONObject a;
        String email;
        switch (part) {
            case "account_load_me.php":
                data.put("me", account);
                break;
            case "account_set_name.php":
                account.put("n", request.getJSONObject("a").getString("n"));
                data.put("me", account);
                break;
            case "account_email_send_code.php":
                email = request.getJSONObject("a").getString("m");
                String code = newCode();
                emailCodes.put(key, new JSONObject().put("m", email).put("c", code));
                System.out.println("Email code for " + email + ": " + code);
                reply.put("a", result(Constants.AR_DONE));
                break;
            case "account_email_confirm.php":
                a = request.getJSONObject("a");
                email = a.getString("m");
                JSONObject sent = emailCodes.get(key);
                if (sent != null && sent.getString("m").equals(email)
                        && sent.getString("c").equals(a.getString("c"))) {
                    emailCodes.remove(key);
                    account.put("m", email);
                    data.put("me", account);
                    reply.put("a", result(Constants.AR_DONE));
                } else {
                    reply.put("a", result(AR_FAILED));
                }
                break;
            case "account_recover_send_code.php":
                email = request.getJSONObject("a").getString("m");
                if (findAccountByEmail(email) != null) {
                    String recoverCode = newCode();
                    recoverCodes.put(email, recoverCode);
                    System.out.println("Recovery code for " + email + ": " + recoverCode);
                    reply.put("a", result(Constants.AR_DONE));
                } else {
                    reply.put("a", result(AR_FAILED));
                }
                break;
            case "account_recover_confirm.php":
                a = request.getJSONObject("a");
                email = a.getString("m");
                JSONObject held = findAccountByEmail(email);
                if (held != null && a.getString("c").equals(recoverCodes.get(email))) {
                    recoverCodes.remove(email);
                    accounts.put(key, held);
                    data.put("me", held);
                    reply.put("a", result(Constants.AR_DONE));
                } else {
                    reply.put("a", result(AR_FAILED));
                }
                break;
            case "chat_load.php":
                data.put("chat", chatFrom(request.getJSONObject("a").getInt("ci")));
                break;
            case "chat_post.php":
                a = request.getJSONObject("a");
                JSONObject message = new JSONObject()
                        .put("i", chat.size() + 1)
                        .put("ui", account.getInt("i"))
                        .put("un", account.getString("n"))
                        .put("t", System.currentTimeMillis() / 1000)
                        .put("m", a.getString("m"));
                KeptWorld from = worlds.get(account.getInt("i") + "/" + a.optString("wi"));
                if (from != null) {
                    message.put("wi", from.id).put("wn", from.world.optString("n", ""));
                }
                chat.add(message);
                data.put("chat", chatFrom(a.getInt("ci")));
                break;
            case "world_save.php":
                JSONObject world = request.getJSONObject("a").getJSONObject("w");
                String worldKey = account.getInt("i") + "/" + world.getString("i");
                KeptWorld kept = worlds.get(worldKey);
                if (kept == null) {
                    kept = new KeptWorld();
                    kept.id = ++lastWorldId;
                    worlds.put(worldKey, kept);
                }
                kept.account = account;
                kept.world = world;
                reply.put("a", result(Constants.AR_DONE));
                break;
            case "otherworld_list.php":
                JSONArray ows = new JSONArray();
                for (KeptWorld w : worlds.values()) {
                    ows.put(summary(w));
                }
                data.put("ows", ows);
                break;
            case "otherworld_load.php":
                int id = request.getJSONObject("a").getInt("i");
                KeptWorld found = null;
                for (KeptWorld w : worlds.values()) {
                    if (w.id == id) found = w;
                }
                if (found == null) throw new JSONException("No world " + id);
                JSONArray events = found.world.optJSONArray("e");
                data.put("owd", summary(found).put("e", events != null ? events : new JSONArray()));
                break;
            case "device_set_fcmtoken.php":
            case "device_check_pi.php":
            case "purchase_inapp.php":
            case "purchase_subs.php":
                break;
            default:
                throw new JSONException("Unknown action " + part);
        }
        if (data.length() > 0) reply.put("d", data);
        return reply;
    }

    static JSONObject result(int r) throws JSONException {
        return new JSONObject().put("r", r);
    }

    /** A code of 4 digits, the length AccountRecoverFragment lets the player confirm. */
    String newCode() {
        return String.format("%04d", random.nextInt(10000));
    }

    JSONObject findAccountByEmail(String email) {
        for (JSONObject account : accounts.values()) {
            if (email.equals(account.optString("m"))) return account;
        }
        return null;
    }

    /** Messages with an id above lastId, ascending. */
    JSONArray chatFrom(int lastId) {
        JSONArray ret = new JSONArray();
        for (int i = Math.max(lastId, 0); i < chat.size(); i++) {
            ret.put(chat.get(i));
        }
        return ret;
    }

    /**
     * A saved world as other villages are listed: {tu, i, n, ai, an, s, p, g}, taken from the
     * World JSON (tu, n, vs, vpop, and the gold in the village inventory vinv).
     */
    static JSONObject summary(KeptWorld kept) throws JSONException {
        JSONObject w = kept.world;
        int gold = 0;
        JSONArray vinv = w.optJSONArray("vinv");
        if (vinv != null) {
            for (int i = 0; i < vinv.length(); i++) {
                JSONObject item = vinv.getJSONObject(i);
                if (item.optInt("t") == GOLD) gold += (int) item.optDouble("a", 0);
            }
        }
        return new JSONObject()
                .put("tu", w.optLong("tu"))
                .put("i", kept.id)
                .put("n", w.optString("n", ""))
                .put("ai", kept.account.getInt("i"))
                .put("an", kept.account.getString("n"))
                .put("s", w.optInt("vs"))
                .put("p", w.optInt("vpop"))
                .put("g", gold);
    }
}

package eu.obdalia.lib.devicecheck;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import eu.obdalia.lib.preferences.Preferences;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Requests Play Integrity tokens with a nonce built from a message, allowing one request at a time
 * and limiting how often requests start.
 */
public class PlayIntegrity {
    // Settings to activate logging
    static boolean debug = false;

    public static void setDebug(boolean b) {
        debug=b;
    }

    public interface Listener {
        /**
         * Call back after function runIfNotRunning() if success
         * @param res The token response string, to be sent to the server
         * @param nonceTime The time used as part of nonce, and to be checked by the server.
         */
        void onPlayIntegritySuccess(String res, long nonceTime);
        /**
         * Call back after function runIfNotRunning() if failure. It could mean that no response are
         * going to be available.
         * @param e Exception from playintegrity, or null if it was just cancelled.
         */
        void onPlayIntegrityError(@Nullable Exception e);
    }

    /**
     * Guard shared by all callers. It is cleared in every result callback and on every exception
     * path, so it can never stay set after a request ends.
     */
    static boolean isRunning = false;

    static long lastRun=0;
    /**
     * Counts starts that follow each other within 1000 ms. Calls rejected by the isRunning guard
     * are not counted.
     */
    static int recentRuns = 0;

    /**
     * Call Playintegrity. Expects internet to be available.
     */
    public static void runIfNotRunning(@NonNull Context context, @NonNull String msg, long msgTime, @NonNull Listener listener) {
        // Fails fast on a null message, before the running flag is taken.
        if (msg==null) throw new RuntimeException("nonce is null");

        if(debug) Log.d("INTEGRITY", "Starting test");

        // The check and the set happen under one lock, so only one caller can get past this point
        // while a request is running.
        synchronized (PlayIntegrity.class) {
            if(isRunning) {
                if(debug) Log.d("INTEGRITY", "Already running");
                return;
            }
            isRunning = true;
        }
        long t = System.currentTimeMillis();
        // Example: the first start sets the count to 1 and the test below leaves it at 2. A next
        // start within 1000 ms of the previous one raises it to 3, so 3 > 2 throws.
        if (t<lastRun+1000) {
            recentRuns++;
        } else {
            recentRuns = 1;
        }
        lastRun=t;
        if (recentRuns++>2) {
            // The flag is cleared before throwing, so later calls are not locked out.
            isRunning = false;
            throw new RuntimeException("too many dev.ch.");
        }
        try {
            IntegrityManager integrityManager = IntegrityManagerFactory.create(context.getApplicationContext());
            // The nonce is the web-safe, unwrapped Base64 of the message's UTF-8 bytes.
            String msgBase64 = Base64.encodeToString(msg.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
            IntegrityTokenRequest request = IntegrityTokenRequest.builder()
                    .setNonce(msgBase64)
                    .build();

            Task<IntegrityTokenResponse> integrityTokenResponse =
                    integrityManager.requestIntegrityToken(request);
            integrityTokenResponse.addOnSuccessListener(response -> {
                if (debug) Log.d("INTEGRITY", "Success:" + response.token());
                // The finally block clears the flag even if the listener throws.
                try {
                    listener.onPlayIntegritySuccess(response.token(), msgTime);
                } finally {
                    isRunning = false;
                }
            });
            integrityTokenResponse.addOnFailureListener(e -> {
                if (debug) Log.d("INTEGRITY", "Fail:" + e.getMessage(), e);
                try {
                    listener.onPlayIntegrityError(e);
                } finally {
                    isRunning = false;
                }
            });
            // A cancelled task is reported as an error with a null exception, as the Listener
            // contract describes.
            integrityTokenResponse.addOnCanceledListener(() -> {
                if (debug) Log.d("INTEGRITY", "Cancelled");
                try {
                    listener.onPlayIntegrityError(null);
                } finally {
                    isRunning = false;
                }
            });
        } catch (Exception e) {
            // Covers failures while building or sending the request. The flag is cleared, then the
            // exception is rethrown to the caller.
            isRunning=false;
            throw e;
        }
    }

    /**
     * Tries a TCP connection with a 1500 ms timeout on a background thread. onConnected runs on
     * that thread, and only if the connection succeeds. Failure is silent.
     */
    abstract static class InternetCheck extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try (Socket sock = new Socket()) {
                SocketAddress sockaddr = new InetSocketAddress(System.getProperty("internetcheck.host", "8.8.8.8"),
                        Integer.getInteger("internetcheck.port", 53));
                sock.connect(sockaddr, 1500); // 1.5 seconds
                sock.close();
                onConnected();
            } catch (IOException e) { /* No internet */ }
            return null;
        }
        abstract void onConnected();
    }

    /**
     * Run if device check hasn't been run in X hours. Before running it also checks internet
     * connection.
     * @param deviceCheckInstallationKeyPrefKey The key to lookup installation key.
     * @param ignoreLast TRUE to always run test if internet is connected. Also run onRun if
     *                   specified.
     * @param listener Listener to handle callback after playintegrity
     * @param onRun Optional code to run on trigger. Only runs when internet connection is
     *              available.
     */
    public static void checkDeviceIfNeeded(@NonNull Context context, @NonNull String prefName, @NonNull String deviceCheckPrefKey, @NonNull String deviceCheckInstallationKeyPrefKey, boolean ignoreLast, @NonNull Listener listener, @Nullable Runnable onRun) {
        // Holds the time of the last triggered check. The default of 0 makes the first check
        // always run.
        long lastTime = Preferences.getLongUserPreference(context, prefName, deviceCheckPrefKey, 0);

        // 48 * 60 * 60 * 1000 = 172,800,000 ms. This fits in int arithmetic without overflow.
        long maxTimeAgo = 48 * 60 * 60 * 1000;// 2 days in milliseconds
        if(ignoreLast || System.currentTimeMillis() > lastTime + maxTimeAgo) {// ignoreLast or has been long time
            new InternetCheck(){
                @Override
                void onConnected() {
                    // The time is stored as soon as the connection succeeds, so a failed or
                    // throttled integrity request still postpones the next check by two days.
                    Preferences.setLongUserPreference(context, prefName, deviceCheckPrefKey, System.currentTimeMillis(), true);
                    if (onRun != null) {
                        onRun.run();
                    }
                    // Seconds, not milliseconds. The nonce is "<installation key> <seconds>", and
                    // the same seconds value is passed to the listener so the server can compare
                    // the two.
                    long msgTime = System.currentTimeMillis()/1000;
                    try {
                        String nonce = Preferences.getInstallationKey(context, prefName, deviceCheckInstallationKeyPrefKey) + " " + msgTime;
                        PlayIntegrity.runIfNotRunning(context, nonce, msgTime, listener);
                    } catch (Exception e) {
                        // Throttling and setup exceptions reach the listener on the background
                        // thread.
                        listener.onPlayIntegrityError(e);
                    }
                }
            }.execute();
        }
    }

    /**
     * Utility function that will concatenate msg with error stack in one single line.
     */
    public static String getErrorToString(String msg, Exception e){
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        // Example: "msg" with a two-line trace gives "msg|line1|line2|".
        return msg+"|"+sw.toString().replace("\n", "|");
    }
}

/*
 * Runs a SafetyNet attestation of the device at most once every two days, unless forced, and hands
 * the outcome to a DeviceCheckListener. The time of the last attempt is kept in the given
 * preferences and written before the request starts, so a failed attempt also waits out the
 * interval. The nonce sent is the installation key plus the current time in seconds, and that
 * seconds value goes to the listener with either the JWS result or a labelled error string from
 * getErrorToString.
 */
package eu.obdalia.lib.devicecheck;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import eu.obdalia.lib.preferences.Preferences;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DeviceCheck {

    /**
     * When the interval has not passed and force is false, nothing is stored and the listener is
     * not called. Otherwise the listener gets the JWS on success, or a string starting with
     * FAIL:PLAYSERVICES, ERROR:A plus the status code, ERROR:B or ERROR:C.
     */
    public static void checkDeviceIfNeeded(@NonNull final Context context,
                                           String safetyNetApiKey,
                                           String devicePreferencesName,
                                           String deviceLastTimePreferencesKey,
                                           String installationKeyPreferencesKey,
                                           boolean force,
                                           @NonNull final DeviceCheckListener listener) {
        // Defaults to 0 when nothing is stored yet, so the first call always runs the check.
        final long lastTimeChecked = Preferences.getLongUserPreference(context, devicePreferencesName, deviceLastTimePreferencesKey, 0L);

        // Check again when forced or when at least two days have passed
        if (force || System.currentTimeMillis() > lastTimeChecked + 172800000L) {
            Preferences.setLongUserPreference(context, devicePreferencesName, deviceLastTimePreferencesKey, System.currentTimeMillis(), true);

            // No need for so many bytes as long as we use a timestamp that "no one" can see
            final long nonceLong = System.currentTimeMillis() / 1000;

            try {
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {

                    // Example: with the clock at 5,000,123 ms, nonceLong is 5000 and the nonce
                    // text is the installation key, a space, then 5000.
                    final String nonceString = Preferences.getInstallationKey(context, devicePreferencesName, installationKeyPreferencesKey) + " " + nonceLong;
                    final byte[] nonce = nonceString.getBytes();

                    SafetyNetClient safetyNetClient = SafetyNet.getClient(context);

                    final Task<SafetyNetApi.AttestationResponse> task = safetyNetClient.attest(nonce, safetyNetApiKey);

                    task
                            .addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                                @Override
                                public void onSuccess(SafetyNetApi.AttestationResponse response) {
                                    listener.onDeviceChecked(nonceLong, response.getJwsResult());
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    if (e instanceof ApiException) {
                                        // An error occurred while communicating with the service.
                                        final ApiException apiException = (ApiException) e;
                                        listener.onDeviceChecked(nonceLong, getErrorToString("ERROR:A" + apiException.getStatusCode(), (ApiException) e));
                                    } else {
                                        // A different, unknown type of error occurred.
                                        listener.onDeviceChecked(nonceLong, getErrorToString("ERROR:B", e));
                                    }
                                }
                            });
                } else {
                    listener.onDeviceChecked(nonceLong, "FAIL:PLAYSERVICES");
                }

            } catch (Exception e) {
                // Catches exceptions thrown synchronously inside the try, such as from
                // getInstallationKey or attest, so they also reach the listener, labelled ERROR:C.
                listener.onDeviceChecked(nonceLong, getErrorToString("ERROR:C", e));
            }
        }
    }

    /**
     * Builds label|trace with every newline of the stack trace replaced by a bar, giving one line
     * such as ERROR:B|java.lang.IllegalStateException: msg|\tat ... for the listener.
     */
    private static String getErrorToString(String label, Exception e) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        final String s = sw.toString();
        return label + "|" + s.replace("\n", "|");
    }

}

/*
 * Receives the nonce seconds value and the JWS result or error text.
 */
package eu.obdalia.lib.devicecheck;

public interface DeviceCheckListener {
    void onDeviceChecked(final long nonce, final String safetyNetResponse);
}

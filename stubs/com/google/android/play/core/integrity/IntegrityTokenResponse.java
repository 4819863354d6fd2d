/*
 * Stand-in for Play Integrity's IntegrityTokenResponse: the attestation token. The stand-in
 * IntegrityManager never gives one.
 */
package com.google.android.play.core.integrity;

public abstract class IntegrityTokenResponse {
    public abstract String token();
}

/*
 * Stand-in for Play Integrity's IntegrityTokenRequest: the nonce to attest. The stand-in attests
 * nothing, so it keeps nothing of it.
 */
package com.google.android.play.core.integrity;

public final class IntegrityTokenRequest {
    private IntegrityTokenRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setNonce(String nonce) {
            return this;
        }

        public IntegrityTokenRequest build() {
            return new IntegrityTokenRequest();
        }
    }
}

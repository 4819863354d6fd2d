/*
 * Stand-in for Play Integrity's IntegrityManager, the attestation of the app and device by Play
 * services: every token request fails, as it does on a device without Play services.
 */
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class IntegrityManager {
    IntegrityManager() {
    }

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        return Tasks.forException(new Exception("Integrity API unavailable: no Play services"));
    }
}

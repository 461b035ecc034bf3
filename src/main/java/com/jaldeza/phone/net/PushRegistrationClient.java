package com.jaldeza.phone.net;

import android.content.Context;
import android.util.Log;

/**
 * Push hook kept as a no-op; the app relies on backend polling instead.
 */
public final class PushRegistrationClient {
    private static final String TAG = "PushRegistration";

    public PushRegistrationClient(Context context) {
    }

    /**
     * claimPairCode calls this after saving the identity. It only logs.
     */
    public void registerCurrentToken() {
        Log.i(TAG, "Push registration disabled; using backend polling.");
    }

    public void registerToken(String rawToken) {
        Log.i(TAG, "Ignoring push token; using backend polling.");
    }
}

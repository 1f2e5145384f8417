package com.amazon.identity.auth.device.api;

import android.content.Context;

/**
 * Stand-in for the device's account manager: tells which account is signed in. The run sets the
 * signed-in account's directed id in {@link #directedId}; null (default) = no account.
 */
public class MAPAccountManager {

    /**
     * Directed id of the signed-in account; null when none is signed in.
     */
    public static volatile String directedId = null;

    /**
     * @param context the caller's context.
     */
    public MAPAccountManager(Context context) {
    }

    /**
     * @return the signed-in account's directed id, or null when none is signed in.
     */
    public String getAccount() {
        return directedId;
    }
}

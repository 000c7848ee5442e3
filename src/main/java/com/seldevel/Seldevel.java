/*
 * Holds the SDK's log tag and a check that only reads two static fields of CloudClient.
 */
package com.seldevel;

import com.obbelix.cloud.CloudClient;

/**
 * SDK-wide name and the check the frames make before refusing a repeat start.
 */
public class Seldevel {
    public static final String TAG = "Seldevel";

    /**
     * True once CloudClient.init has been given the app's context and the cloud is enabled.
     */
    public static boolean authorization() {
        return CloudClient.context != null && CloudClient.enabled;
    }
}

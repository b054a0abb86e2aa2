// Stand-in for the liveness SDK, which no registry serves: only what this plugin calls.
package com.megvii.meglive_sdk.listener;

/**
 * Told when a preDetect starts and how it ended.
 */
public interface PreCallback {

    void onPreStart();

    void onPreFinish(String bizToken, int errorCode, String message);
}

// Stand-in for the liveness SDK, which no registry serves: only what this plugin calls.
package com.megvii.meglive_sdk.listener;

/**
 * Told how a detection ended, with its data as JSON text.
 */
public interface DetectCallback {

    void onDetectFinish(String bizToken, int errorCode, String message, String data);
}

// Stand-in for the uni-app host's API, which no registry serves: only what this plugin calls.
package io.dcloud.feature.uniapp;

import android.app.Application;

/**
 * Called by the host at app start and at the start of a sub-process.
 */
public interface UniAppHookProxy {

    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}

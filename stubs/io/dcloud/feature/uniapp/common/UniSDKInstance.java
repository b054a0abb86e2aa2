// Stand-in for the uni-app host's API, which no registry serves: only what this plugin calls.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * The page that a module is attached to.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    /**
     * The page's Activity.
     */
    public Context getContext() {
        return context;
    }
}

// Stand-in for the uni-app host's API, which no registry serves: only what this plugin calls.
package io.dcloud.feature.uniapp.common;

/**
 * Base of the modules whose @UniJSMethod methods JS calls.
 */
public abstract class UniModule {

    /**
     * Set by the host when it attaches the module to a page.
     */
    public UniSDKInstance mUniSDKInstance;

    /**
     * The host forwards the page Activity's permission answers here.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}

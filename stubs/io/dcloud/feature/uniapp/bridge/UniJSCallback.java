// Stand-in for the uni-app host's API, which no registry serves: only what this plugin calls.
package io.dcloud.feature.uniapp.bridge;

/**
 * Hands a module's result back to JS.
 */
public interface UniJSCallback {

    void invoke(Object data);
}

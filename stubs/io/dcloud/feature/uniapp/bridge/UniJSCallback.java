/* Stand-in for the uni-app host SDK (not served): only the members the plug-ins call. */
package io.dcloud.feature.uniapp.bridge;

/** The JS callback of a call. */
public interface UniJSCallback {
    void invoke(Object data);
}

/* Stand-in for the uni-app host SDK (not served): only the members the plug-ins call. */
package io.dcloud.feature.uniapp.ui.action;

/** The data the host creates a component from. */
public class AbsComponentData {
}

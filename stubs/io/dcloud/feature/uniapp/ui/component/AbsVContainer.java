/* Stand-in for the uni-app host SDK (not served): only the members the plug-ins call. */
package io.dcloud.feature.uniapp.ui.component;

/** The parent container of a component. */
public class AbsVContainer {
}

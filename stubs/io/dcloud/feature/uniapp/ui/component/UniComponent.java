/* Stand-in for the uni-app host SDK (not served): only the members the plug-ins call. */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

/** A native view on a page: the host makes its view once, sets its props and takes its events. */
public abstract class UniComponent<T extends View> {
    protected UniSDKInstance mUniSDKInstance;
    private T hostView;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData data) {
        mUniSDKInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    /** Makes the view once, as the host does when it places the component. */
    public T createViewImpl() {
        if (hostView == null) hostView = initComponentHostView(mUniSDKInstance.getContext());
        return hostView;
    }

    public T getHostView() {
        return hostView;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        if (mUniSDKInstance != null) mUniSDKInstance.dispatch("event", type, params);
    }

    public void destroy() {
    }
}

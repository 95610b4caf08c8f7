/* Stand-in for the uni-app host SDK (not served): only the members the plug-ins call. */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One page instance of the host: its context, and the global events the plug-ins fire to JS. */
public class UniSDKInstance {
    /** Receives what the plug-ins fire; the example host prints it. */
    public interface EventSink {
        void onEvent(String kind, String name, Map<String, Object> data);
    }

    private final Context context;
    private final List<EventSink> sinks = new ArrayList<>();

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addEventSink(EventSink sink) {
        sinks.add(sink);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        dispatch("global", eventName, params);
    }

    /** Hands an event to every sink. */
    public void dispatch(String kind, String name, Map<String, Object> data) {
        for (EventSink s : new ArrayList<>(sinks)) s.onEvent(kind, name, data);
    }
}

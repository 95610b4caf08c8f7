/* Stand-in for the Volcengine API engine (not served): the receiver of the engine's events. */
package com.volcengine.VolcApiEngine;

/** Gets each engine event: the name of what happened and its data as JSON. */
public interface IEventReceiver {
    void OnEvent(String event, String data);
}

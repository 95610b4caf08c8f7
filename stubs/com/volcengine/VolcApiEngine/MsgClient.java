/* Stand-in for the Volcengine API engine (not served): the message client's table of native values. */
package com.volcengine.VolcApiEngine;

import java.util.LinkedHashMap;
import java.util.Map;

/** Native values a JSON call names as {"$var": name}: those the host sets (the context …) and the objects calls made. */
public class MsgClient {
    private final Map<String, Object> variables = new LinkedHashMap<>();
    private int made;

    public synchronized void setNativeVariable(String name, Object value) {
        variables.put(name, value);
    }

    public synchronized Object getNativeVariable(String name) {
        if (!variables.containsKey(name)) throw new IllegalArgumentException("no native variable " + name);
        return variables.get(name);
    }

    /** The name an object is kept under; a new object is kept as "obj1", "obj2" … */
    public synchronized String keep(Object value) {
        for (Map.Entry<String, Object> e : variables.entrySet()) {
            if (e.getValue() == value) return e.getKey();
        }
        String name = "obj" + (++made);
        variables.put(name, value);
        return name;
    }
}

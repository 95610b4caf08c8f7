/* Stand-in for the Volcengine API engine (not served): a small working engine that routes JSON calls by reflection.
 *
 * A call is one JSON object:
 *   {"class": C, "method": M, "instance": "obj1", "args": [ ... ]}
 * - C has a register (runtime.MethodSignature.createClassMethodRegister) holding M: that method is called, an
 *   instance method on the native value named by "instance";
 * - else M is "new": a public constructor of class C taking as many parameters as "args" has;
 * - else a public static method M of class C taking as many parameters as "args" has.
 * Each argument is converted to its parameter's type (string, number, boolean, enum by exact name, object to map
 * or bean);
 * {"$var": name} is a native value of the message client (set by the host, e.g. "context", or made by a call);
 * {"$callback": name} for an interface parameter is an object whose every call becomes an engine event:
 *   IEventReceiver.OnEvent(method name, {"callback": name, "args": [ ... ]}).
 * The answer: {"code": 0, "data": result} ("data" left out when null), where strings, numbers, booleans, enums
 * (by name), maps and lists are plain JSON and any other object is kept as a native value and given as
 * {"$var": name};
 * or, for any failure, {"code": -1, "message": text}.
 * callApi(String) answers at once; callApi(String, callback) makes the call later on the main looper and answers
 * through the callback.
 */
package com.volcengine.VolcApiEngine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.volcengine.VolcApiEngine.runtime.MethodSignature;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

public class VolcApiEngine {
    /** Gets the answer of an asynchronous call. */
    public interface Callback {
        void onResult(Result result);
    }

    /** The answer of a call. */
    public static class Result {
        private final JSONObject json;

        Result(JSONObject json) {
            this.json = json;
        }

        public String toJsonString() {
            return json.toJSONString();
        }
    }

    public final MsgClient msgClient = new MsgClient();
    private final IEventReceiver receiver;
    private final Handler main = new Handler(Looper.getMainLooper());

    public VolcApiEngine(Context context, IEventReceiver receiver) {
        this.receiver = receiver;
    }

    public String callApi(String params) {
        return call(params).toJSONString();
    }

    public void callApi(String params, Callback callback) {
        main.post(() -> callback.onResult(new Result(call(params))));
    }

    private JSONObject call(String params) {
        JSONObject answer = new JSONObject();
        try {
            JSONObject req = JSON.parseObject(params);
            if (req == null) throw new IllegalArgumentException("no call");
            String cls = req.getString("class");
            String name = req.getString("method");
            JSONArray args = req.getJSONArray("args");
            if (args == null) args = new JSONArray();
            MethodSignature.ClassMethodRegister register = MethodSignature.getClassMethodRegister(cls);
            Executable target = register != null ? register.get(name) : null;
            if (target == null) target = find(Class.forName(cls), name, args.size());
            Object[] values = new Object[args.size()];
            Type[] types = target.getGenericParameterTypes();
            for (int i = 0; i < values.length; i++) {
                values[i] = toJava(args.get(i), types[i], target.getParameterTypes()[i]);
            }
            Object result;
            if (target instanceof Constructor) {
                result = ((Constructor<?>) target).newInstance(values);
            } else {
                Method m = (Method) target;
                Object self = Modifier.isStatic(m.getModifiers()) ? null : msgClient.getNativeVariable(req.getString("instance"));
                result = m.invoke(self, values);
            }
            answer.put("code", 0);
            answer.put("data", toJson(result));
        } catch (Throwable t) {
            if (t instanceof InvocationTargetException) t = t.getCause();
            answer.put("code", -1);
            answer.put("message", t.toString());
        }
        return answer;
    }

    /** The public constructor ("new") or public static method of that name taking n parameters. */
    private static Executable find(Class<?> c, String name, int n) throws NoSuchMethodException {
        if ("new".equals(name)) {
            for (Constructor<?> k : c.getConstructors()) if (k.getParameterCount() == n) return k;
        }
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == n && Modifier.isStatic(m.getModifiers())) return m;
        }
        throw new NoSuchMethodException(c.getName() + "." + name + " with " + n + " parameters");
    }

    private Object toJava(Object v, Type type, Class<?> raw) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("$var")) {
            return msgClient.getNativeVariable(((JSONObject) v).getString("$var"));
        }
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("$callback") && raw.isInterface()) {
            String name = ((JSONObject) v).getString("$callback");
            return Proxy.newProxyInstance(raw.getClassLoader(), new Class<?>[]{raw}, (proxy, m, a) -> {
                if (m.getDeclaringClass() == Object.class) {
                    if (m.getName().equals("equals")) return proxy == a[0];
                    return m.getName().equals("hashCode") ? System.identityHashCode(proxy) : name;
                }
                JSONArray list = new JSONArray();
                if (a != null) for (Object o : a) list.add(toJson(o));
                JSONObject data = new JSONObject();
                data.put("callback", name);
                data.put("args", list);
                receiver.OnEvent(m.getName(), data.toJSONString());
                return null;
            });
        }
        if (v == null) return null;
        if (raw.isEnum()) return Enum.valueOf(raw.asSubclass(Enum.class), v.toString());
        return JSON.parseObject(JSON.toJSONString(v), type);
    }

    private Object toJson(Object r) {
        if (r == null || r instanceof String || r instanceof Number || r instanceof Boolean) return r;
        if (r instanceof Enum) return ((Enum<?>) r).name();
        if (r instanceof Map || r instanceof Collection) return JSON.toJSON(r);
        JSONObject ref = new JSONObject();
        ref.put("$var", msgClient.keep(r));
        return ref;
    }
}

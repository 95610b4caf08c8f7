/* Stand-in for the Volcengine API engine (not served): the register of methods the engine calls by name. */
package com.volcengine.VolcApiEngine.runtime;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Registered methods, by class name, then by the method name a JSON call gives. */
public class MethodSignature {
    private static final Map<String, ClassMethodRegister> REGISTERS = new HashMap<>();

    public static class ClassMethodRegister extends HashMap<String, Method> {
    }

    public static synchronized ClassMethodRegister createClassMethodRegister(String className) {
        return REGISTERS.computeIfAbsent(className, k -> new ClassMethodRegister());
    }

    /** The register of a class name, or null when none was created. */
    public static synchronized ClassMethodRegister getClassMethodRegister(String className) {
        return REGISTERS.get(className);
    }
}

package com.meldelix.sdk.mobileads.reflection;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Method;

/**
 * A method of a class loaded by name. A null class (an absent integration) gives a method that
 * answers null or the given default; a class that lacks the method throws
 * IllegalArgumentException.
 */
public class ReflectionMethod {
    private static final String LOG_TAG = ReflectionMethod.class.getSimpleName();

    private Method mMethod;

    public ReflectionMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        if (clazz != null) {
            try {
                // getMethod finds only public methods, inherited ones included, and the parameter
                // types must match exactly.
                mMethod = clazz.getMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // A present class that lacks the method throws here, unlike an absent class, which
                // only yields nulls.
                throw new IllegalArgumentException("No method " + name + " in " + clazz.getName(), e);
            }
        }
    }

    /**
     * Calls the method; a null target calls a static method.
     *
     * @return the result, or null when there is no method or the call fails.
     */
    @SuppressWarnings("unchecked")
    public <T> T invokeObject(Object target, Object... args) {
        if (mMethod == null) {
            return null;
        }
        try {
            // Arguments are passed as given, and a primitive result comes back boxed.
            return (T) mMethod.invoke(target, args);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Call to " + mMethod.getName() + " failed", e);
            return null;
        }
    }

    public String invokeString(Object target, String defaultValue) {
        // This is called with no arguments. A null result or one of another type gives the
        // default.
        Object result = invokeObject(target);
        return result instanceof String ? (String) result : defaultValue;
    }

    public boolean invokeBoolean(Object target, boolean defaultValue) {
        // This is called with no arguments. A null result or a non-Boolean gives the default.
        Object result = invokeObject(target);
        return result instanceof Boolean ? (Boolean) result : defaultValue;
    }
}

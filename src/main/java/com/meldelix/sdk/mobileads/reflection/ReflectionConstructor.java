package com.meldelix.sdk.mobileads.reflection;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Constructor;

/**
 * The no-argument constructor of a class loaded by name. A null class (an absent integration)
 * gives a null instance.
 */
public class ReflectionConstructor {
    private static final String LOG_TAG = ReflectionConstructor.class.getSimpleName();

    private Constructor<?> mConstructor;

    public ReflectionConstructor(Class<?> clazz) {
        if (clazz != null) {
            try {
                // This finds a private no-argument constructor too, and setAccessible lets invoke
                // call it.
                mConstructor = clazz.getDeclaredConstructor();
                mConstructor.setAccessible(true);
            } catch (NoSuchMethodException | SecurityException e) {
                AdLog.e(LOG_TAG, "No default constructor for " + clazz.getName(), e);
            }
        }
    }

    /**
     * @return a new instance, or null when there is no class or the constructor fails.
     */
    public Object invoke() {
        if (mConstructor == null) {
            return null;
        }
        try {
            return mConstructor.newInstance();
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Could not construct " + mConstructor.getDeclaringClass().getName(), e);
            return null;
        }
    }
}

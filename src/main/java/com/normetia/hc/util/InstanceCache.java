package com.normetia.hc.util;

import java.util.HashMap;

/**
 * One instance per class, created on first use, so switching back to a fragment shows the same
 * one.
 */
public class InstanceCache {

    /**
     * This is a plain HashMap, so use it from one thread only; otherwise two callers may each
     * create an instance.
     */
    private static HashMap<Class<?>, Object> instances = new HashMap<Class<?>, Object>();

    public static <T> T getInstance(Class<?> clazz) {
        Object instance = instances.get(clazz);
        if (instance == null) {
            try {
                // The class needs an accessible no-argument constructor; any failure to create it
                // surfaces as IllegalArgumentException.
                instance = clazz.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            instances.put(clazz, instance);
        }
        return (T) instance;
    }
}

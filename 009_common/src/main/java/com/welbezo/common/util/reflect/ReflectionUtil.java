package com.welbezo.common.util.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReflectionUtil {
    private static final Logger logger = LoggerFactory.getLogger(ReflectionUtil.class);

    /**
     * Run a method on a given object. Make a call only if the object has the given method.
     *
     * @param obj Object with the method
     * @param forceAccessible Enable access to non-public methods
     * @param methodName Name of the method
     * @param params Params to pass to method
     * @return Return the result of the method if the method was found
     */
    public static Object invokeMethod(Object obj, boolean forceAccessible, String methodName, Object... params) {
        if (obj == null) {
            return null;
        }

        Method method = null;
        try {
            // Parameter types are the runtime classes of the arguments, so a method declared with
            // a primitive or supertype parameter is not matched.
            Class<?>[] types = null;
            if (params != null) {
                types = new Class<?>[params.length];
                for (int i = 0; i < params.length; i++) {
                    types[i] = params[i].getClass();
                }
            }
            // getDeclaredMethod sees only methods declared on the object's own class, not
            // inherited ones; a failed lookup logs a warning and returns null.
            method = obj.getClass().getDeclaredMethod(methodName, types);
            // Access is widened only on request; without it a private method makes invoke throw,
            // which is logged and yields null.
            if (!method.isAccessible() && forceAccessible) {
                method.setAccessible(true);
            }
        } catch (Exception e) {
            logger.warn("Unable to access/find the {}.{} (force: {})", obj.getClass().getName(), methodName, forceAccessible);
            return null;
        }

        try {
            // Null comes back both for void methods and for failures, so callers cannot tell them
            // apart.
            return method.invoke(obj, params);
        } catch (Exception e) {
            logger.warn("Error calling {}.{} with params {}", new Object[] {
                    obj.getClass().getName(),
                    methodName,
                    Arrays.toString(params)
            });
            return null;
        }
    }

    /**
     * Get a field from the object with the given name.
     *
     * @param obj Object containing the field
     * @param forceAccessible Enable access to non-public fields
     * @param name Field identifier
     * @return the value of the field with the given name
     */
    public static Object getField(Object obj, boolean forceAccessible, String name) {
        if (obj == null) {
            return null;
        }

        Field parentField = null;
        try {
            // Only fields declared on the runtime class itself are found; inherited fields yield
            // null with a warning.
            parentField = obj.getClass().getDeclaredField(name);
            if (!parentField.isAccessible() && forceAccessible) {
                parentField.setAccessible(true);
            }
        } catch (Exception e) {
            logger.warn("Unable to get field {}.{} (force: {})", obj.getClass().getName(), name, forceAccessible);
            return null;
        }

        try {
            return parentField.get(obj);
        } catch (Exception e) {
            logger.warn("Error getting a field from {}.{}", obj, name);
            return null;
        }
    }

}

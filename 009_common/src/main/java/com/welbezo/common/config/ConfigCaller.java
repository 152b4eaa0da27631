/*
 * Keeps per-property lists of ConfigCallback and passes each watched property's value from
 * incoming Properties to its callbacks. Registration returns a CallbackKey that is later used to
 * remove the callback. Every access to the map synchronizes on it, so registration, removal and
 * notification may come from different threads.
 */
package com.welbezo.common.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigCaller {
    private static final Logger logger = LoggerFactory.getLogger(ConfigCaller.class);

    /**
     * Guarded by synchronizing on itself; no key maps to an empty list, because unregisterCallback
     * removes emptied entries.
     */
    private final Map<String, List<ConfigCallback>> callbacks = new HashMap<String, List<ConfigCallback>>();


    /**
     * Callbacks run for every watched name present in delta, whether or not its value changed. The
     * lists are copied under the lock and run outside it, so a callback may register or unregister
     * without blocking, and such changes take effect from the next call.
     */
    protected void propertiesUpdated(Properties delta) {
        if (delta.isEmpty()) {
            return;
        }
        Map<String, List<ConfigCallback>> clonedCallbacks = new HashMap<String, List<ConfigCallback>>();
        synchronized (callbacks) {
            for (Map.Entry<String, List<ConfigCallback>> entry : callbacks.entrySet()) {
                String propertyName = entry.getKey();
                List<ConfigCallback> propertyCallbacks = entry.getValue();

                List<ConfigCallback> clonedPropertyCallbacks = new ArrayList<ConfigCallback>(propertyCallbacks);
                clonedCallbacks.put(propertyName, clonedPropertyCallbacks);
            }
        }

        // stringPropertyNames covers only String keys with String values, including those from the
        // defaults.
        for (String propertyName : delta.stringPropertyNames()) {
            List<ConfigCallback> propertyCallbacks = clonedCallbacks.get(propertyName);
            if (propertyCallbacks == null) {
                continue;
            }

            for (ConfigCallback callback : propertyCallbacks) {
                String newValue = delta.getProperty(propertyName);
                if (newValue != null) {
                    callback.onValueChanged(newValue);
                } else {
                    logger.error("Property value is invalid {}=null.", propertyName);
                }
            }
        }
    }

    /**
     * Registering the same callback twice adds it twice, so it runs twice per update and needs two
     * unregistrations.
     */
    public CallbackKey registerCallback(String propertyName, ConfigCallback callback) {
        synchronized (callbacks) {
            List<ConfigCallback> propertyCallbacks = callbacks.get(propertyName);
            if (propertyCallbacks == null) {
                propertyCallbacks = new ArrayList<ConfigCallback>();
                callbacks.put(propertyName, propertyCallbacks);
            }

            propertyCallbacks.add(callback);
        }

        return new CallbackKey(propertyName, callback);
    }

    /**
     * Removes one occurrence, matched by equals; an unknown name is a no-op.
     */
    public void unregisterCallback(CallbackKey callbackKey) {
        String propertyName = callbackKey.propertyName;
        ConfigCallback callback = callbackKey.callback;

        synchronized (callbacks) {
            List<ConfigCallback> propertyCallbacks = callbacks.get(propertyName);
            if (propertyCallbacks == null) {
                return;
            }

            propertyCallbacks.remove(callback);
            if (propertyCallbacks.isEmpty()) {
                callbacks.remove(propertyName);
            }
        }
    }

    /**
     * Handle returned by registerCallback; removal matches on the stored name and callback, not on
     * the key object itself.
     */
    public class CallbackKey {
        protected final String propertyName;
        protected final ConfigCallback callback;

        protected CallbackKey(String propertyName, ConfigCallback callback) {
            this.propertyName = propertyName;
            this.callback = callback;
        }
    }
}

/*
 * Singleton that holds throttling rules as Throttler prototypes keyed by id and gives each thread
 * its own ThrottlersStack. Callers bracket work with push(id) and pop() and call throttle()
 * inside; throttle acts on the throttler at the top of the calling thread's stack, which sleeps
 * once every cycle calls. settingsUpdated swaps in a whole new prototype map, while Throttlers
 * already held in a stack keep the settings they were cloned with.
 */
package com.welbezo.bugtale.service.throttling;

import com.google.common.collect.Maps;
import com.welbezo.common.messages.AppProto;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThrottlingManager {

    /**
     * Volatile together with the second null check inside the lock ensures only one instance is
     * built and that other threads see it fully constructed.
     */
    private static volatile ThrottlingManager instance;
    public static ThrottlingManager getInstance() {
        if (instance == null) {
            synchronized (ThrottlingManager.class) {
                if (instance == null) {
                    instance = new ThrottlingManager();
                }
            }
        }
        return instance;
    }

    private final Logger logger = LoggerFactory.getLogger(ThrottlingManager.class);
    /**
     * Each thread gets its own stack, so cycle counts are never shared and no locking is needed.
     */
    private final ThreadLocal<ThrottlersStack> throttlers = new ThreadLocal<ThrottlersStack>();
    /**
     * Always replaced by a new unmodifiable map and never changed in place, so a reader sees
     * either the old rules or the new rules, never a mix.
     */
    private volatile Map<String, Throttler> throttlerPrototypes = Collections.emptyMap();

    private ThrottlingManager() {
        // Private constructor, for singleton
    }

    public void settingsUpdated(AppProto.PServiceThrottlingSettings settings) {
        logNewSettings(settings);

        // An empty rule list leaves the current rules in place, so rules cannot be cleared to none
        // through this method.
        if (settings.getRulesList().isEmpty()) {
            // Don't update to empty settings
            return;
        }

        Map<String, Throttler> newPrototypes = Maps.newHashMap();

        for (AppProto.PServiceThrottlingSetting rule : settings.getRulesList()) {
            String id = rule.getKey();
            int throttlingCycle = rule.getCycle();
            int throttlingSleepMillis = rule.getSleepMillis();
            // If two rules share a key, the later one wins.
            newPrototypes.put(id, new Throttler(id, throttlingCycle, throttlingSleepMillis));
        }

        throttlerPrototypes = Collections.unmodifiableMap(newPrototypes);
    }

    public void push(String id) {
        ThrottlersStack stack = throttlers.get();
        // The stack is created on the first push made by each thread.
        if (stack == null) {
            stack = new ThrottlersStack();
            throttlers.set(stack);
        }
        stack.push(id, throttlerPrototypes);
    }

    public void throttle() {
        ThrottlersStack stack = throttlers.get();
        // throttle before any push on this thread does nothing.
        if (stack == null) {
            // Nothing was pushed on this thread yet
            return;
        }

        Throttler throttler = stack.peek();
        if (throttler != null) {
            throttler.throttle();
        }

    }

    public void pop() {
        ThrottlersStack stack = throttlers.get();

        if (stack != null) {
            stack.pop();
        }
    }

    @Override
    public String toString() {
        ThrottlersStack stack = throttlers.get();

        if (stack != null) {
            return stack.toString();
        }

        return "Stack is empty for current thread.";
    }

    private void logNewSettings(AppProto.PServiceThrottlingSettings settings) {
        StringBuilder sb = new StringBuilder();
        sb.append("Updating throttling settings (");
        sb.append(settings.getRulesList().size());
        sb.append(" rules): ");

        boolean firstRule = true;
        for (AppProto.PServiceThrottlingSetting rule : settings.getRulesList()) {
            try {
                String key = rule.getKey();
                // Builds an abbreviated key for logging; for "fooBar.baz" with cycle 10 this
                // appends "fB.b: 10", and the sleep time is not shown.
                String[] keyParts = key.split("\\.");

                if (firstRule) {
                    firstRule = false;
                } else {
                    sb.append("; ");
                }

                boolean firstPart = true;
                for (String part : keyParts) {
                    if (!part.isEmpty()) {
                        if (firstPart) {
                            firstPart = false;
                        } else {
                            sb.append(".");
                        }

                        // Abbreviate each part to the initials of its camel-case words
                        String[] capitals = part.split("(?=[A-Z])");
                        for (String capital: capitals) {
                            if (!capital.isEmpty()) {
                                sb.append(capital.charAt(0));
                            }
                        }
                    }
                }
                sb.append(": ").append(rule.getCycle());
            } catch (Exception e) {
                // ignore
            }
        }
        logger.info(sb.toString());
    }
}

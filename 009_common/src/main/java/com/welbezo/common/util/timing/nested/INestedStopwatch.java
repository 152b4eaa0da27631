package com.welbezo.common.util.timing.nested;

import com.welbezo.common.util.timing.IStopwatch;

/**
 * An experimental nested stop watch.
 * Nested stop watch allows to add child stop watches each of which can
 * measure different logical parts of a calculation
 *
 */
public interface INestedStopwatch extends IStopwatch {

    /**
     * Create a nested stop watch. The method can be called multiple times on
     * the same name to add duration to total,
     * count increases for each call to createNestedWatch
     *
     * @param name the stop watch name
     * @return nested stop watch
     */
    INestedStopwatch createNestedWatch(String name);

    /**
     * Return a nested stop watch
     *
     * @param name the stop watch name
     * @return INestedStopwatch or a null instance if the stop watch is not found
     */
    INestedStopwatch getNestedWatch(String name);
}

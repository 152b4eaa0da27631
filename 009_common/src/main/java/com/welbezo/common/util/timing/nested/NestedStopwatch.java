package com.welbezo.common.util.timing.nested;

import com.google.common.collect.Lists;
import com.welbezo.common.util.timing.Stopwatch;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

/**
 * An experimental nested stop watch.
 * Nested stop watch allows to add child stop watches each of which can
 * measure different logical parts of a calculation
 *
 */
public class NestedStopwatch extends Stopwatch {

    /**
     * Children are kept in insertion order and looked up by a linear scan on name.
     * createNestedWatch never adds a second child with the same name.
     */
    private final Collection<NestedStopwatch> nestedWatches = Lists.newArrayList();

    public NestedStopwatch(String name) {
        // The one-argument constructor starts the watch at once, so a child made by
        // createNestedWatch is already running when returned.
        this(name, true);
    }

    /**
     * Create a stop watch with a given name and optionally start counting
     *
     * @param name       the name of the watch
     * @param startWatch whether to start the stop watch
     */
    public NestedStopwatch(String name, boolean startWatch) {
        super(name, startWatch);
    }

    @Override
    public INestedStopwatch createNestedWatch(String name) {
        // An existing child is restarted rather than replaced, so repeated sections under one name
        // add to the same totals.
        for (NestedStopwatch nestedStopwatch : nestedWatches) {
            if (nestedStopwatch.name().equals(name)) {
                nestedStopwatch.start();
                return nestedStopwatch;
            }
        }

        return addNestedWatch(new NestedStopwatch(name));
    }

    @Override
    public INestedStopwatch getNestedWatch(String name) {
        for (NestedStopwatch nestedStopwatch : nestedWatches) {
            if (nestedStopwatch.name().equals(name)) {
                return nestedStopwatch;
            }
        }

        // A missing name yields the shared null object, never null, so calls can be chained
        // without checks.
        return NullNestedStopwatch.getInstance();
    }

    private NestedStopwatch addNestedWatch(NestedStopwatch watch) {
        nestedWatches.add(watch);
        return watch;
    }

    @Override
    public void log(Logger logger) {
        for (String s : linesLog()) {
            logger.info(s);
        }
    }

    @Override
    public List<String> linesLog() {
        List<String> result = Lists.newArrayList();
        fillOutput(result, "");

        return result;
    }

    /**
     * Depth-first: the parent's line comes before its children, and each level adds two spaces.
     * For example, a grandchild line is prefixed with four spaces.
     */
    private void fillOutput(List<String> output, String indentPrefix) {
        output.add(indentPrefix + toString());

        String childIndent = indentPrefix + "  ";
        for (NestedStopwatch nestedStopwatch : nestedWatches) {
            nestedStopwatch.fillOutput(output, childIndent);
        }
    }
}

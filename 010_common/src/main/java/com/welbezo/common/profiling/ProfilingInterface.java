/*
 * Defines a single-method sink that receives profiling output as whole strings.
 */
package com.welbezo.common.profiling;

public interface ProfilingInterface {
    void write(String s);
}

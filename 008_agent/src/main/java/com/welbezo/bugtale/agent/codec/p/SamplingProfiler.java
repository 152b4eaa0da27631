package com.welbezo.bugtale.agent.codec.p;

/**
 * Called once by TT.configure when traceSampleFrequency (tSF) is 2, before the exception classes
 * are preloaded; updateConfig never calls it. Nothing in the agent shows what the sampling needs
 * ready on the Java side (the sampled data itself goes to the native side, e.g. Frame.rLT's
 * sampleEvery), so this is the plainest form: prepare holds no work of its own.
 */
public class SamplingProfiler {
    public static void prepare() {
    }
}

/*
 * Converts Java source text to highlighted HTML through one shared VasJava2HTML instance that is
 * created lazily.
 */
package com.welbezo.common.util.highlight;

public class HighlightingUtil {

    private static volatile VasJava2HTML instance;

    public static String highlightAsHtml(String java) {
        // Double-checked locking: the volatile field lets threads see a fully built instance, and
        // the second null check inside the lock stops two threads from each creating one.
        if (instance == null) {
            synchronized (VasJava2HTML.class) {

                if (instance == null) {
                    instance = new VasJava2HTML();
                }
            }
        }
        String s;

        // Locking on the shared instance lets only one transform run at a time across all callers.
        synchronized (instance) {
            s = instance.transform(java);
        }
        return s;
    }

}

/*
 * Sample version whose size returns parts, set to 3.
 */
package com.acme;

public class Widget {
    private int parts = 3;

    public int size() {
        return parts;
    }
}

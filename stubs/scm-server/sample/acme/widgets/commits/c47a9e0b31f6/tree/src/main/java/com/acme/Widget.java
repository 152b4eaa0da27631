/*
 * Sample version with name besides size of 3 parts.
 */
package com.acme;

public class Widget {
    private int parts = 3;

    public String name() {
        return "widget";
    }

    public int size() {
        return parts;
    }
}

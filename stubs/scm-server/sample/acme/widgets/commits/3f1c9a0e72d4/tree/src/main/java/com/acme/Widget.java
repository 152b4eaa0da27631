/*
 * Sample source at one commit; size gives zero.
 */
package com.acme;

public class Widget {
    public int size() {
        return 0;
    }
}

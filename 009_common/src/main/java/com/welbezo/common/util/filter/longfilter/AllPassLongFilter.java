/*
 * A long filter whose passes method accepts every value.
 */
package com.welbezo.common.util.filter.longfilter;

public class AllPassLongFilter extends LongFilter {
    @Override
    public boolean passes(long candidate) {
        return true;
    }
}

/*
 * A long filter that ignores the value, passes only the first maxCapacity calls and rejects every
 * call after them. With capacity 2 the results are true, true, false, false. The count lives in
 * the instance and is never reset, so it carries over between filter calls.
 */
package com.welbezo.common.util.filter.longfilter;

public class CappedAllPassLongFilter extends LongFilter {

    private final int maxCapacity;
    private int counter;

    public CappedAllPassLongFilter(int maxCapacity) {
        this.maxCapacity = maxCapacity;
        this.counter = 0;
    }

    @Override
    public boolean passes(long candidate) {
        // A capacity of zero or less rejects from the first call.
        if (counter < maxCapacity) {
            counter++;
            return true;
        } else {
            return false;
        }
    }

}

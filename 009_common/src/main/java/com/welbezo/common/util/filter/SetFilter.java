/*
 * A CollectionFilter whose constructor accepts only a Set as its group.
 */
package com.welbezo.common.util.filter;

import java.util.Set;

public class SetFilter<T> extends CollectionFilter<T> {

    public SetFilter(Set<T> group) {
        super(group);
    }
}

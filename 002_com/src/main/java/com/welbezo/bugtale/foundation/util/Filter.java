package com.welbezo.bugtale.foundation.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public abstract class Filter<T>{

    /**
     * Returns a new list in the candidates' iteration order and leaves the input unchanged.
     */
    public Collection<T> filter(Collection<? extends T> candidates){
        Collection<T> result = new ArrayList<T>();
        Iterator<? extends T> iter = candidates.iterator();
        while(iter.hasNext()){
            T candidate = iter.next();
            if(passes(candidate))
                result.add(candidate);
        }
        return result;
    }

    public abstract boolean passes(T item);

}

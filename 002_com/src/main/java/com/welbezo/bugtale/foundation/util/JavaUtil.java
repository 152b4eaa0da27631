package com.welbezo.bugtale.foundation.util;

public class JavaUtil{

    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean safeEquals(Object a, Object b){
        if(a == null)
            return b == null;
        return a.equals(b);
    }
}

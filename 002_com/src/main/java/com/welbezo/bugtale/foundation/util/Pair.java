package com.welbezo.bugtale.foundation.util;

/**
 * Immutable pair of two values, e.g. a file's base name and extension (FileUtil).
 */
public class Pair<A, B>{

    private final A first;
    private final B second;

    public static <A, B> Pair<A, B> of(A first, B second){
        return new Pair<A, B>(first, second);
    }

    private Pair(A first, B second){
        this.first = first;
        this.second = second;
    }

    public A getFirst(){
        return first;
    }

    public B getSecond(){
        return second;
    }
}

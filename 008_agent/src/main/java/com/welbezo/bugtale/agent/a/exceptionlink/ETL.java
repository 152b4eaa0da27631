/*
 * Holds four values fixed in the constructor and read back through getters: an exception hash, a
 * tiny-link length and prefix, and a throwable flag; the class does no checking or computing of
 * its own.
 */
package com.welbezo.bugtale.agent.a.exceptionlink;

public class ETL {

    private final long exceptionHash;
    private final int tinyLinkLength;
    private final String tinyLinkPrefix;
    private final boolean throwable;

    public ETL(long exceptionHash, int tinyLinkLength, String tinyLinkPrefix, boolean throwable) {
        this.exceptionHash = exceptionHash;
        this.tinyLinkLength = tinyLinkLength;
        this.tinyLinkPrefix = tinyLinkPrefix;
        this.throwable = throwable;
    }

    public long getExceptionHash() {
        return exceptionHash;
    }

    public int getTinyLinkLength() {
        return tinyLinkLength;
    }

    public String getTinyLinkPrefix() {
        return tinyLinkPrefix;
    }

    public boolean isThrowable() {
        return throwable;
    }
}

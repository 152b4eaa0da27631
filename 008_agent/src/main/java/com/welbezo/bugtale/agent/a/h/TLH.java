/*
 * Reserves room for a tiny link at the end of an exception's message. i builds a padding of length
 * spaces. pTLPH stores the exception in tobj$, strips any earlier link that begins with the
 * prefix, appends a space plus the padding, and records the padding's start index in tlsin$. i
 * must run before pTLPH, which reads and writes detailMessage directly.
 */
package com.welbezo.bugtale.agent.a.h;

public class TLH {

    public static final String PTLPH_METHOD_NAME = "pTLPH";
    public static final String PTLPH_METHOD_DESC = "(Ljava/lang/Throwable;)V";

    private static int tinyLinkLength;
    private static String tinyLinkPrefix;
    private static String tinyLinkPadding;
    private static String tinyLinkSuffix;

    public static void i(int length, String prefix) {
        tinyLinkLength = length;
        tinyLinkPrefix = prefix;
        tinyLinkPadding = buildPadding(length);
        tinyLinkSuffix = new StringBuilder(" ").append(tinyLinkPadding).toString();
    }

    public static void pTLPH(Throwable exception) {
        Thread currentThread = Thread.currentThread();
        currentThread.tobj$ = exception;

        // A null message becomes just the padding, which starts at index 0.
        if (exception.detailMessage == null) {
            exception.detailMessage = tinyLinkPadding;
            currentThread.tlsin$ = 0;
            return;
        }

        // Removes an earlier tiny link before appending fresh padding
        int prefixIndex = exception.detailMessage.indexOf(tinyLinkPrefix);

        if (prefixIndex >= 0) {
            // With the prefix at 4 and length 10, a 20-character message loses characters 4 to 13.
            // If the link reaches the end, the message is cut at the prefix, along with the
            // character before it when the prefix is not at index 0.
            if (exception.detailMessage.length() > prefixIndex + tinyLinkLength) {
                exception.detailMessage = exception.detailMessage.substring(0, prefixIndex)
                    + exception.detailMessage.substring(prefixIndex + tinyLinkLength);
            } else {
                int adjust = (prefixIndex == 0) ? 0 : -1;
                exception.detailMessage = exception.detailMessage.substring(0, prefixIndex + adjust);
            }
        }

        // tlsin$ points past the added space: for the message "abc" it is 4, the index of the
        // first padding character.
        currentThread.tlsin$ = exception.detailMessage.length() + 1;
        exception.detailMessage += tinyLinkSuffix;
    }

    private static String buildPadding(int length) {
        return String.format(new StringBuilder("%").append(length).append("s").toString(), "");
    }
}

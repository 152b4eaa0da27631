/*
 * Connects to native code for a header value and a service key. she reads a native memory block
 * whose address the thread holds in snf$, joins its longs into a semicolon-separated string and
 * frees the block. gsuk fetches an int key from native code once and caches it as a string.
 */
package com.welbezo.bugtale.agent.a.h;

import sun.misc.Unsafe;

public class KH {

    public static final long CYDER_MODE_ON = -1L;
    public static final long CYDER_MODE_OFF = 0L;

    public static final String CYDER_CLASS_NAME = "com/welbezo/bugtale/agent/a/h/KH";
    public static final String CYDER_HTTP_HEADER_KEY = "X-Takipi-SN";

    public static final String SERVER_HANDLER_END_NAME = "she";
    public static final String SERVER_HANDLER_END_DESC = "()Ljava/lang/String;";

    public static final String H_METHOD_NAME = "h";
    public static final String H_METHOD_DESC = "(Ljava/lang/String;)V";

    public static final String GET_SERVICE_UNIQUE_KEY_NAME = "gsuk";
    public static final String GET_SERVICE_UNIQUE_KEY_DESC = "()Ljava/lang/String;";

    private static volatile String serviceUniqueKey = null;

    public static native void h(String header);

    private static native int gsuk0();

    public static String she() {
        try {
            StringBuilder sb = new StringBuilder();
            long address = Thread.currentThread().snf$;

            // A zero or negative address means there is no block, so she returns "" without
            // touching memory.
            if (address <= 0) {
                return "";
            }

            // Native block: the count byte sits at offset 1, followed by that many longs
            byte count = Unsafe.getUnsafe().getByte(address + 1);
            long position = address + 1 + 1;

            // With a count of 3 and the values 7, 8 and 9, the result is "7;8;9"; each long takes
            // 8 bytes, so position steps by 8. A count of 0 or below gives "" but the block is
            // still freed.
            for (int i = 0; i < count; i++) {
                long value = Unsafe.getUnsafe().getLong(position);
                sb.append(value);

                if (i < count - 1) {
                    sb.append(";");
                }

                position += 8;
            }

            // The block is freed only after all of it has been read, and any Throwable returns ""
            // instead.
            Unsafe.getUnsafe().freeMemory(address);

            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    public static String gsuk() {
        // The cache uses double-checked locking on the volatile field. A native result of -1
        // returns "" and leaves the cache empty, so a later call asks native code again.
        if (serviceUniqueKey == null) {
            synchronized (KH.class) {
                if (serviceUniqueKey == null) {
                    int key = gsuk0();

                    if (key == -1) {
                        return "";
                    }

                    serviceUniqueKey = Integer.toString(key);
                }
            }
        }

        return serviceUniqueKey;
    }

    public static void gsuk0Init() {
        gsuk0();
    }
}

package com.welbezo.common.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {

    /**
     * Closes the given resource, ignoring null and any IOException it throws.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException e) {
            // ignored
        }
    }
}

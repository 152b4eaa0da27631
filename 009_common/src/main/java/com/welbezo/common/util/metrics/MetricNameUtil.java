/*
 * Splits a name of the form class#method#descriptor into a triplet, filling method and descriptor
 * with empty strings unless all three parts are present.
 */
package com.welbezo.common.util.metrics;

import com.welbezo.common.util.collections.Triplet;

public class MetricNameUtil {

    private static final String ENTRY_POINT_FULL_NAME_DELIMITER = "#";
    private static final int ENTRY_POINT_FULL_NAME_DELIMITER_LIMIT = 3;

    public static Triplet<String, String, String> buildMetricName(String name) {
        // The limit keeps later '#' inside the descriptor, e.g. "A#m#x#y" gives (A, m, x#y), while
        // "A#m" gives (A, "", "").
        String[] splittedName = name.split(ENTRY_POINT_FULL_NAME_DELIMITER, ENTRY_POINT_FULL_NAME_DELIMITER_LIMIT);
        String className = splittedName[0];
        String methodName = "";
        String methodDesc = "";
        if (splittedName.length == ENTRY_POINT_FULL_NAME_DELIMITER_LIMIT) {
            methodName = splittedName[1];
            methodDesc = splittedName[2];
        }

        return Triplet.of(className, methodName, methodDesc);
    }
}

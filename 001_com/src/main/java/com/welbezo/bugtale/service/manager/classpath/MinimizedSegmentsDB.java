/*
 * Maps a class name to the segment whose range covers it, assuming segments are ordered by
 * ascending last class name.
 */
package com.welbezo.bugtale.service.manager.classpath;

public class MinimizedSegmentsDB {
    private final String[] segmentsNames;
    private final String[] lastClassNamePerSegment;

    /**
     * Input alternates segment name and last class name; an odd trailing element is ignored.
     */
    public MinimizedSegmentsDB(String[] lastClassnameAndParts) {
        int numParts = lastClassnameAndParts.length / 2;
        this.segmentsNames = new String[numParts];
        this.lastClassNamePerSegment = new String[numParts];

        for (int i = 0; i < numParts; i++) {
            this.segmentsNames[i] = lastClassnameAndParts[2 * i];
            this.lastClassNamePerSegment[i] = lastClassnameAndParts[2 * i + 1];
        }
    }

    public String getPartForClassName(String className) {
        if (className == null) {
            throw new IllegalArgumentException();
        }

        for (int i = 0; i < segmentsNames.length; i++) {
            String lastClassName = lastClassNamePerSegment[i];

            // Returns the first segment whose last name is not before className. With
            // {"s1","b","s2","m"}, "c" gives "s2", and "x" gives null.
            if (className.compareTo(lastClassName) <= 0) {
                return segmentsNames[i];
            }
        }

        return null;
    }

    public String[] getSegments() {
        return segmentsNames;
    }
}

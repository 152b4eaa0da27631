/*
 * Linear interpolation from x to y, e.g. lerp(2, 6, 0.25) = 3.
 */
package com.welbezo.common.util.math;

public class MathUtil {

    public static double lerp(double x, double y, double t) {
        return (1 - t) * x + t * y;
    }


}

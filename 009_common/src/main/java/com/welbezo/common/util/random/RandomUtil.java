package com.welbezo.common.util.random;

import java.util.Random;

public class RandomUtil {

    /**
     * Возвращает случайное число из промежутка [min, max)
     */
    public static int random(int min, int max) {
        // Requires max > min; nextInt throws IllegalArgumentException when max - min is zero or
        // negative.
        return min + new Random().nextInt(max - min);
    }
}

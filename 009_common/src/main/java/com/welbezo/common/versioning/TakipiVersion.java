/*
 * Holds a major.minor.patch version as three ints. parse checks text and splits it into them, and
 * toString joins them back with dots. So parse(v.toString()) gives the same numbers for any
 * version whose parts are non-negative.
 */
package com.welbezo.common.versioning;

/**
 * A three-part version "major.minor.patch".
 */
public class TakipiVersion {

    private final int major;
    private final int minor;
    private final int patch;

    public TakipiVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * "4.12.3" gives 4, 12, 3. Null, or anything but three non-negative numbers joined by dots,
     * throws IllegalArgumentException.
     */
    public static TakipiVersion parse(String version) {
        if (version == null) {
            throw new IllegalArgumentException("No version");
        }

        // Limit -1 keeps trailing empty parts, so "1.2.3." gives four parts and is refused.
        // Without it, the trailing empty part would be dropped and the text would pass.
        String[] parts = version.trim().split("\\.", -1);

        if (parts.length != 3) {
            throw new IllegalArgumentException("Bad version: " + version);
        }

        int[] numbers = new int[3];

        for (int i = 0; i < 3; i++) {
            try {
                numbers[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad version: " + version, e);
            }

            // parseInt accepts a leading sign, so "-1" parses and must be refused here, while "+1"
            // passes.
            if (numbers[i] < 0) {
                throw new IllegalArgumentException("Bad version: " + version);
            }
        }

        return new TakipiVersion(numbers[0], numbers[1], numbers[2]);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}

/*
 * Narrows ClassFilter by also rejecting any path whose first character is a digit. The digit test
 * runs after the base check, in both the name form and the hash form, and the one-argument passes
 * reaches the name form with a null name.
 */
package com.welbezo.common.discovery.filters;

public class UnversionedClassFilter extends ClassFilter {
    @Override
    public boolean passes(String classFilePath, String className) {
        if (!super.passes(classFilePath, className)) {
            return false;
        }

        // Reject paths that begin with a digit.
        if (!classFilePath.isEmpty() && Character.isDigit(classFilePath.charAt(0))) {
            return false;
        }

        return true;
    }

    @Override
    public boolean passes(String classFilePath, long classHash) {
        if (!super.passes(classFilePath, classHash)) {
            return false;
        }

        // Reject paths that begin with a digit.
        if (!classFilePath.isEmpty() && Character.isDigit(classFilePath.charAt(0))) {
            return false;
        }

        return true;
    }
}

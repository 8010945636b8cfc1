/*
 * Stand-in for the maker's utility library (org.braledex.util), which no registry serves.
 * Holds only the members that the sample application calls.
 */
package org.braledex.util;

/**
 * String utilities.
 */
public final class Strings {

    private Strings() {
    }

    /**
     * Tells whether a string is {@code null} or has no characters.
     *
     * @param value the string to check
     * @return {@code true} when the value is {@code null} or empty
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}

/*
 * Stand-in for the maker's secrets library (org.braledex.secrets), which no registry serves.
 * Holds only the members that the sample application calls.
 */
package org.braledex.secrets.keys;

/**
 * The raw key format: the JCA key itself.
 */
public final class KeyFormatRaw {

    /** The only instance. */
    public static final KeyFormatRaw INSTANCE = new KeyFormatRaw();

    private KeyFormatRaw() {
    }
}

/*
 * Stand-in for the maker's secrets library (org.braledex.secrets), which no registry serves.
 * Holds only the members that the sample application calls.
 */
package org.braledex.secrets.keys;

import java.security.Key;

/**
 * A key built for one purpose.
 */
public abstract class CryptoKey {

    private final Key key;

    /**
     * @param key the key material
     */
    protected CryptoKey(Key key) {
        this.key = key;
    }

    /**
     * @param format the format, raw
     * @return the key material as a JCA key
     */
    public Key export(KeyFormatRaw format) {
        return key;
    }
}

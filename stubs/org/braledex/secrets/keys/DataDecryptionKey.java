/*
 * Stand-in for the maker's secrets library (org.braledex.secrets), which no registry serves.
 * Holds only the members that the sample application calls.
 */
package org.braledex.secrets.keys;

import java.security.Key;

/**
 * A key that decrypts data.
 */
public class DataDecryptionKey extends CryptoKey {

    /**
     * @param key the key material
     */
    public DataDecryptionKey(Key key) {
        super(key);
    }
}

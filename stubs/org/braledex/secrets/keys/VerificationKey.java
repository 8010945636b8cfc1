/*
 * Stand-in for the maker's secrets library (org.braledex.secrets), which no registry serves.
 * Holds only the members that the sample application calls.
 */
package org.braledex.secrets.keys;

import java.security.Key;

/**
 * A key that verifies signatures.
 */
public class VerificationKey extends CryptoKey {

    /**
     * @param key the key material
     */
    public VerificationKey(Key key) {
        super(key);
    }
}

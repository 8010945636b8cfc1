/*
 * Stand-in for the maker's secrets library (org.braledex.secrets), which no registry serves.
 * Holds only the members that the sample application calls.
 */
package org.braledex.secrets;

import java.security.Key;
import java.security.PublicKey;
import java.time.Instant;

import org.braledex.secrets.keys.CryptoKey;

/**
 * Builds a key for a purpose from the key material that it was given.
 */
public class SecretBuilder {

    private Key key;
    private Instant expiresAt = Instant.MAX;

    /**
     * @param expiresAt when the secret expires
     * @return this builder
     */
    public SecretBuilder expiresAt(Instant expiresAt) {
        this.expiresAt = expiresAt;
        return this;
    }

    /**
     * @param publicKey a public key, to verify with
     * @return this builder
     */
    public SecretBuilder publicKey(PublicKey publicKey) {
        this.key = publicKey;
        return this;
    }

    /**
     * @param secretKey a secret key (HMAC or AES), or a private key to decrypt with
     * @return this builder
     */
    public SecretBuilder secretKey(Key secretKey) {
        this.key = secretKey;
        return this;
    }

    /**
     * Builds the key for a purpose.
     *
     * @param purpose what the key is for
     * @param <T> the type of key
     * @return the key
     * @throws IllegalArgumentException when the builder holds no key fit for that purpose
     * @throws IllegalStateException when the secret has expired
     */
    public <T extends CryptoKey> T build(Purpose<T> purpose) {
        if (Instant.now().isAfter(expiresAt)) {
            throw new IllegalStateException("The secret expired at " + expiresAt);
        }
        return purpose.newKey(key);
    }
}

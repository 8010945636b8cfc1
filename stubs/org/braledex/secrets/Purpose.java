/*
 * Stand-in for the maker's secrets library (org.braledex.secrets), which no registry serves.
 * Holds only the members that the sample application calls.
 */
package org.braledex.secrets;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.function.Function;
import java.util.function.Predicate;

import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.VerificationKey;

/**
 * What a secret is used for, and so the type of key that is built for it.
 *
 * @param <T> the type of key
 */
public final class Purpose<T extends CryptoKey> {

    /** Verifying signatures: a secret key or a public key. */
    public static final Purpose<VerificationKey> VERIFY =
            new Purpose<>("verify", key -> !(key instanceof PrivateKey), VerificationKey::new);

    /** Decrypting data: a secret key or a private key. */
    public static final Purpose<DataDecryptionKey> DATA_DECRYPTION =
            new Purpose<>("data decryption", key -> !(key instanceof PublicKey), DataDecryptionKey::new);

    private final String name;
    private final Predicate<Key> fits;
    private final Function<Key, T> keyType;

    private Purpose(String name, Predicate<Key> fits, Function<Key, T> keyType) {
        this.name = name;
        this.fits = fits;
        this.keyType = keyType;
    }

    T newKey(Key key) {
        if (key == null || !fits.test(key)) {
            throw new IllegalArgumentException("The secret holds no key for " + name);
        }
        return keyType.apply(key);
    }
}

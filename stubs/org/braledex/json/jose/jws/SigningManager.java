/*
 * Stand-in for the maker's JOSE library (org.braledex.json.jose), which no registry serves.
 * Holds only the members that the sample application calls and hands the work on to nimbus-jose-jwt.
 */
package org.braledex.json.jose.jws;

import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.secrets.keys.VerificationKey;

/**
 * Creates signing handlers.
 */
public class SigningManager {

    /**
     * Creates a manager. This stand-in takes its keys from the handlers' callers, not from the provider.
     *
     * @param secretsProvider the provider of secrets
     */
    public SigningManager(SecretsProvider secretsProvider) {
    }

    /**
     * Creates a handler that verifies signatures with the given key.
     *
     * @param verificationKey the key
     * @return the handler
     */
    public SigningHandler newVerificationHandler(VerificationKey verificationKey) {
        return new SigningHandler(verificationKey.export(KeyFormatRaw.INSTANCE));
    }
}

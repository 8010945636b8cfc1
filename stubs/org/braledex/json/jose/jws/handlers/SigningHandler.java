/*
 * Stand-in for the maker's JOSE library (org.braledex.json.jose), which no registry serves.
 * Holds only the members that the sample application calls and hands the work on to nimbus-jose-jwt.
 */
package org.braledex.json.jose.jws.handlers;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;

import java.security.Key;

/**
 * Verifies signatures with one key: a secret key for HMAC, an RSA or EC public key.
 */
public class SigningHandler {

    private final Key key;

    /**
     * Creates a handler over a verification key.
     *
     * @param key the key
     */
    public SigningHandler(Key key) {
        this.key = key;
    }

    /**
     * Verifies the signature of a JWS with this handler's key.
     *
     * @param jws the signed object
     * @return whether the signature is valid
     * @throws IllegalArgumentException when the key does not fit the token's algorithm
     */
    public boolean verify(JWSObject jws) {
        try {
            return jws.verify(new DefaultJWSVerifierFactory().createJWSVerifier(jws.getHeader(), key));
        } catch (JOSEException e) {
            throw new IllegalArgumentException("Unable to verify the JWT: " + e.getMessage(), e);
        }
    }
}

/*
 * Stand-in for the maker's JOSE library (org.braledex.json.jose), which no registry serves.
 * Holds only the members that the sample application calls and hands the work on to nimbus-jose-jwt.
 */
package org.braledex.json.jose.jwe;

import com.nimbusds.jose.JWEObject;

/**
 * An encrypted JWT whose payload is a signed JWT (JWE header {@code cty} JWT).
 */
public class SignedThenEncryptedJwt extends EncryptedJwt {

    /**
     * Wraps a parsed JWE.
     *
     * @param jwe the parsed object
     */
    public SignedThenEncryptedJwt(JWEObject jwe) {
        super(jwe);
    }
}

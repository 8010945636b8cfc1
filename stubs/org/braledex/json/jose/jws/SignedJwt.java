/*
 * Stand-in for the maker's JOSE library (org.braledex.json.jose), which no registry serves.
 * Holds only the members that the sample application calls and hands the work on to nimbus-jose-jwt.
 */
package org.braledex.json.jose.jws;

import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JWSObject;

import java.util.Objects;

import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.jwt.Jwt;

/**
 * A signed JWT, or an unsecured one ({@code alg} none), which never verifies.
 */
public class SignedJwt implements Jwt {

    private final JOSEObject joseObject;

    /**
     * Wraps a parsed JWS or unsecured JOSE object.
     *
     * @param joseObject the parsed object
     */
    public SignedJwt(JOSEObject joseObject) {
        this.joseObject = joseObject;
    }

    /**
     * Checks the signature with the handler's key, for the token's algorithm.
     *
     * @param signingHandler the handler holding the verification key
     * @return {@code true} only when the signature is valid
     */
    public boolean verify(SigningHandler signingHandler) {
        Objects.requireNonNull(signingHandler, "No verification key was given");
        return joseObject instanceof JWSObject jws && signingHandler.verify(jws);
    }
}

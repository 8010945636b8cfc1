/*
 * Stand-in for the maker's JOSE library (org.braledex.json.jose), which no registry serves.
 * Holds only the members that the sample application calls and hands the work on to nimbus-jose-jwt.
 */
package org.braledex.json.jose.common;

import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JWEObject;

import java.text.ParseException;

import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.SignedThenEncryptedJwt;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jwt.Jwt;

/**
 * Rebuilds a JWT from its compact serialization.
 */
public class JwtReconstruction {

    /**
     * Parses a compact JWT: three parts give a {@link SignedJwt} (signed or unsecured), five parts an
     * {@link EncryptedJwt}, or a {@link SignedThenEncryptedJwt} when the JWE header's content type is JWT.
     *
     * @param jwt the compact JWT
     * @param jwtClass the type that the JWT is expected to have
     * @param <T> the expected type
     * @return the reconstructed JWT
     * @throws IllegalArgumentException when the JWT cannot be parsed or is not of the expected type
     */
    public <T extends Jwt> T reconstructJwt(String jwt, Class<T> jwtClass) {
        JOSEObject joseObject;
        try {
            joseObject = JOSEObject.parse(jwt);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid JWT: " + e.getMessage(), e);
        }
        Jwt reconstructed;
        if (joseObject instanceof JWEObject jwe) {
            reconstructed = "JWT".equalsIgnoreCase(jwe.getHeader().getContentType())
                    ? new SignedThenEncryptedJwt(jwe)
                    : new EncryptedJwt(jwe);
        } else {
            reconstructed = new SignedJwt(joseObject);
        }
        if (!jwtClass.isInstance(reconstructed)) {
            throw new IllegalArgumentException("The JWT is not a " + jwtClass.getSimpleName());
        }
        return jwtClass.cast(reconstructed);
    }
}

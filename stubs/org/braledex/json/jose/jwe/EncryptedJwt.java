/*
 * Stand-in for the maker's JOSE library (org.braledex.json.jose), which no registry serves.
 * Holds only the members that the sample application calls and hands the work on to nimbus-jose-jwt.
 */
package org.braledex.json.jose.jwe;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.factories.DefaultJWEDecrypterFactory;
import com.nimbusds.jwt.JWTClaimsSet;

import java.security.Key;
import java.text.ParseException;

import org.braledex.json.jose.jwt.Jwt;

/**
 * An encrypted JWT whose payload is a claims set.
 */
public class EncryptedJwt implements Jwt {

    private final JWEObject jwe;

    /**
     * Wraps a parsed JWE.
     *
     * @param jwe the parsed object
     */
    public EncryptedJwt(JWEObject jwe) {
        this.jwe = jwe;
    }

    /**
     * Decrypts the JWT with a secret key (dir, AES key wrap), an RSA private key (RSA-OAEP, RSA-OAEP-256,
     * RSA1_5) or an EC private key (ECDH-ES), as the JWE header's algorithm requires.
     *
     * @param key the decryption key
     * @throws IllegalArgumentException when the key does not fit or the JWT cannot be decrypted with it
     */
    public void decrypt(Key key) {
        if (jwe.getState() != JWEObject.State.ENCRYPTED) {
            return;
        }
        try {
            jwe.decrypt(new DefaultJWEDecrypterFactory().createJWEDecrypter(jwe.getHeader(), key));
        } catch (JOSEException e) {
            throw new IllegalArgumentException("Unable to decrypt the JWT: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypts the JWT and returns its payload.
     *
     * @param key the decryption key
     * @return the decrypted payload bytes
     */
    public byte[] decryptRawPayload(Key key) {
        decrypt(key);
        return jwe.getPayload().toBytes();
    }

    /**
     * @return the claims of the decrypted JWT
     * @throws IllegalStateException when the payload is not a JSON claims set
     */
    public JWTClaimsSet getClaimsSet() {
        try {
            return JWTClaimsSet.parse(jwe.getPayload().toJSONObject());
        } catch (ParseException e) {
            throw new IllegalStateException("The JWT payload is not a claims set: " + e.getMessage(), e);
        }
    }
}

/*
 * Stand-in for the maker's JOSE library (org.braledex.json.jose), which no registry serves.
 * Holds only the members that the sample application calls and hands the work on to nimbus-jose-jwt.
 */
package org.braledex.json.jose.builders;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import org.braledex.json.jose.jws.JwsAlgorithm;

/**
 * Builds JWTs; this stand-in builds unsecured ones ({@code alg} none).
 */
public class JwtBuilderFactory {

    /**
     * @return a builder for a new JWT
     */
    public JwtBuilder jwt() {
        return new JwtBuilder();
    }

    /**
     * Builds a JWT from its header and claims.
     */
    public static final class JwtBuilder {
        private JwsAlgorithm algorithm;
        private JWTClaimsSet claims = new JWTClaimsSet.Builder().build();

        /**
         * @return the builder of the JWT's header
         */
        public JwtHeaderBuilder headers() {
            return new JwtHeaderBuilder(this);
        }

        /**
         * @param claims the JWT's claims
         * @return this builder
         */
        public JwtBuilder claims(JWTClaimsSet claims) {
            this.claims = claims;
            return this;
        }

        /**
         * @return the compact serialization of the JWT
         * @throws IllegalStateException when the header's algorithm is not none
         */
        public String build() {
            if (algorithm != JwsAlgorithm.NONE) {
                throw new IllegalStateException("Only unsecured JWTs (alg none) can be built without a signing key");
            }
            return new PlainJWT(claims).serialize();
        }
    }

    /**
     * Builds the header of a JWT.
     */
    public static final class JwtHeaderBuilder {
        private final JwtBuilder jwtBuilder;

        private JwtHeaderBuilder(JwtBuilder jwtBuilder) {
            this.jwtBuilder = jwtBuilder;
        }

        /**
         * @param algorithm the JWS algorithm
         * @return this builder
         */
        public JwtHeaderBuilder alg(JwsAlgorithm algorithm) {
            jwtBuilder.algorithm = algorithm;
            return this;
        }

        /**
         * @return the JWT builder
         */
        public JwtBuilder done() {
            return jwtBuilder;
        }
    }
}

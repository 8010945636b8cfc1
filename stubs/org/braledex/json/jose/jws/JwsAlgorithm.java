/*
 * Stand-in for the maker's JOSE library (org.braledex.json.jose), which no registry serves.
 * Holds only the members that the sample application calls and hands the work on to nimbus-jose-jwt.
 */
package org.braledex.json.jose.jws;

/**
 * JWS algorithms: none and the HMAC ones.
 */
public enum JwsAlgorithm {
    NONE(null),
    HS256("HmacSHA256"),
    HS384("HmacSHA384"),
    HS512("HmacSHA512");

    private final String algorithm;

    JwsAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * @return the JCA name of the algorithm, {@code null} for none
     */
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Finds an algorithm by its JWS name ({@code HS256}, {@code none}...).
     *
     * @param name the JWS name
     * @return the algorithm
     * @throws IllegalArgumentException when the name is unknown
     */
    public static JwsAlgorithm parseAlgorithm(String name) {
        for (JwsAlgorithm jwsAlgorithm : values()) {
            if (jwsAlgorithm.name().equalsIgnoreCase(name)) {
                return jwsAlgorithm;
            }
        }
        throw new IllegalArgumentException("Unknown JWS algorithm: " + name);
    }
}

/*
 * Stand-in for the maker's JOSE library (org.braledex.json.jose), which no registry serves.
 * Holds only the members that the sample application calls and hands the work on to nimbus-jose-jwt.
 */
package org.braledex.json.jose.jwe;

/**
 * JWE content encryption methods ({@code enc}).
 */
public enum EncryptionMethod {
    A128CBC_HS256("A128CBC-HS256"),
    A192CBC_HS384("A192CBC-HS384"),
    A256CBC_HS512("A256CBC-HS512"),
    A128GCM("A128GCM"),
    A192GCM("A192GCM"),
    A256GCM("A256GCM");

    private final String jweName;

    EncryptionMethod(String jweName) {
        this.jweName = jweName;
    }

    /**
     * @return the JCA name of the content encryption key's algorithm
     */
    public String getEncryptionAlgorithm() {
        return "AES";
    }

    /**
     * Finds a method by its JWE name ({@code A128CBC-HS256}...).
     *
     * @param name the JWE name
     * @return the method
     * @throws IllegalArgumentException when the name is unknown
     */
    public static EncryptionMethod parseMethod(String name) {
        for (EncryptionMethod method : values()) {
            if (method.jweName.equalsIgnoreCase(name)) {
                return method;
            }
        }
        throw new IllegalArgumentException("Unknown JWE encryption method: " + name);
    }
}

/*
 * Stand-in for the maker's utility library (org.braledex.util), which no registry serves.
 * Hands the decoding on to java.util.Base64.
 */
package org.braledex.util.encode;

/**
 * Base64 decoding.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * Decodes standard Base64 (RFC 4648 section 4).
     *
     * @param encoded the Base64 text
     * @return the decoded bytes
     * @throws IllegalArgumentException when the text is missing or is not valid Base64
     */
    public static byte[] decode(String encoded) {
        if (encoded == null) {
            throw new IllegalArgumentException("The Base64 value is missing");
        }
        return java.util.Base64.getDecoder().decode(encoded);
    }
}

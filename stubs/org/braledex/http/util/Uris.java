/*
 * Stand-in for the maker's HTTP library (org.braledex.http), which no registry serves.
 * Holds only the members that the sample application calls.
 */
package org.braledex.http.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * URI utilities.
 */
public final class Uris {

    private Uris() {
    }

    /**
     * Percent-decodes a URI path element as UTF-8. Unlike form decoding, a {@code +} stays a {@code +}.
     *
     * @param pathElement the encoded path element
     * @return the decoded path element
     * @throws IllegalArgumentException when a percent escape is malformed
     */
    public static String urlDecodePathElement(String pathElement) {
        return URLDecoder.decode(pathElement.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}

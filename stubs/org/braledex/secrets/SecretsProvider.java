/*
 * Stand-in for the maker's secrets library (org.braledex.secrets), which no registry serves.
 * Holds only the members that the sample application calls.
 */
package org.braledex.secrets;

import java.time.Clock;

/**
 * Provides secrets. This stand-in holds none: the sample application builds its keys with {@link SecretBuilder}.
 */
public class SecretsProvider {

    /**
     * Creates a provider.
     *
     * @param clock the clock against which secrets expire
     */
    public SecretsProvider(Clock clock) {
    }
}

/*
 * Stand-in for the maker's secrets library (org.braledex.secrets), which no registry serves.
 * Holds only the members that the sample application calls.
 */
package org.braledex.secrets;

import java.time.Clock;

/**
 * Provides secrets, judged against a clock.
 */
public class SecretsProvider {

    private final Clock clock;

    /**
     * Creates a provider.
     *
     * @param clock the clock against which secrets expire
     */
    public SecretsProvider(Clock clock) {
        this.clock = clock;
    }
}

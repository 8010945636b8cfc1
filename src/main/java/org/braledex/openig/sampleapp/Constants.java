package org.braledex.openig.sampleapp;

public final class Constants {
    /**
     * Discovery base used when --am-discovery-url is not given on the command line.
     */
    public static final String DEFAULT_AM_BASE_URL_FOR_DISCOVERY = "http://openam.example.com:8088/openam/oauth2";

    /** Session key for username. */
    public static final String SESSION_KEY_USERNAME = "username";

    /** Session key for password. */
    public static final String SESSION_KEY_PASSWORD = "password";

    private Constants() {
    }
}

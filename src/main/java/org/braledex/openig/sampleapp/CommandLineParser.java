package org.braledex.openig.sampleapp;

import static org.braledex.openig.sampleapp.Constants.DEFAULT_AM_BASE_URL_FOR_DISCOVERY;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterDescription;
import com.beust.jcommander.ParameterException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.braledex.util.Strings;

/**
 * Command line parser using JCommander.
 *
 * It can parse the following options: {@code [--http port] [--https port] [--session timeout]
 * [--am-discovery-url url] [--latency duration]}
 *
 * <br>
 *
 * Note that not using options is allowed but at most 4 parameters can be used and they must be specified
 * in the following order:
 * <ol>
 *     <li>--http port</li>
 *     <li>--https port</li>
 *     <li>--session timeout</li>
 *     <li>--am-discovery-url</li>
 * </ol>
 */
@SuppressWarnings("unused")
class CommandLineParser {

    /**
     * Used when an option is given neither by name nor by position. The session and latency values
     * are in seconds.
     */
    static final int DEFAULT_HTTP_PORT = 8081;
    static final int DEFAULT_HTTPS_PORT = 8444;
    static final int DEFAULT_SESSION_TIMEOUT = 60;
    static final int DEFAULT_LATENCY_DURATION = 2;

    private final JCommander jCommander;

    @Parameter(names = "--http",
               description = "The HTTP port number.",
               order = 0,
               validateWith = PortNumberValidator.class)
    private Integer httpPort = DEFAULT_HTTP_PORT;

    @Parameter(names = "--https",
               description = "The HTTPS port number.",
               order = 1,
               validateWith = PortNumberValidator.class)
    private Integer httpsPort = DEFAULT_HTTPS_PORT;

    @Parameter(names = "--session",
               description = "The session timeout in seconds.",
               order = 3,
               validateWith = PositiveIntegerValidator.class)
    private Integer sessionTimeout = DEFAULT_SESSION_TIMEOUT;

    @Parameter(names = "--am-discovery-url",
            description = "The AM URL base for OpenID Provider Configuration.",
            order = 4,
            validateWith = UrlValidator.class)
    private String amBaseDiscoveryUrl = DEFAULT_AM_BASE_URL_FOR_DISCOVERY;

    @Parameter(names = "--latency",
               description = "The simulated request latency in seconds.",
               order = 5,
               validateWith = PositiveIntegerValidator.class)
    private Integer latencyDuration = DEFAULT_LATENCY_DURATION;

    @Parameter(names = { "-h", "--help" })
    private boolean help;

    /**
     * Named options are parsed first and any leftover values are then read by position, so both
     * styles can be mixed. Throws ParameterException when a value fails validation or there are
     * too many positional values.
     */
    CommandLineParser(String... args) {
        // Accepting "unknown options" allows values to be given without option names.
        jCommander = JCommander.newBuilder()
                         .addObject(this)
                         .acceptUnknownOptions(true)
                         .build();
        // Values that don't follow a known option name are kept as unknown options here instead of
        // failing the parse.
        jCommander.parse(args);

        parseUnknownOptionsIfPresent(jCommander.getUnknownOptions());
    }

    /**
     * Reads the value of any "unknown" option, i.e, option name is not provided. Must be in the right order knowing
     * that the order {@code [--http port] [--https port] [--session timeout] [--am-discovery-url url]} is used.
     * @param unknownOptions a non {@code null} list of potential parameters.
     */
    private void parseUnknownOptionsIfPresent(final List<String> unknownOptions) {
        // The list holds only the values that had no option name, in the order they were given.
        int unknownOptionsSize = unknownOptions.size();

        // we leave the defaults for unknown options when no option was specified
        if (unknownOptionsSize > 0) {
            // The slots already given by name are skipped, so the values fill the remaining ones in order.
            List<String> optionsAvailable =
                    new LinkedList<>(Arrays.asList("--http", "--https", "--session", "--am-discovery-url"));
            jCommander.getParameters().stream().filter(ParameterDescription::isAssigned)
                      .forEach(parameter -> optionsAvailable.remove(parameter.getLongestName()));
            // Only four positional slots exist, so --latency can only be set by name.
            if (unknownOptionsSize > optionsAvailable.size()) {
                throw new ParameterException("Too many parameters. Check usage with '--help'");
            }

            // Rebuild the values as name/value pairs. For example, "9000 9443" becomes "--http
            // 9000 --https 9443".
            final List<String> newCommandLine = new LinkedList<>();
            for (int i = 0; i < unknownOptions.size(); i++) {
                newCommandLine.add(optionsAvailable.get(i));
                newCommandLine.add(unknownOptions.get(i));
            }

            // And now parse the new command line (note that it shouldn't have any unknown options this time)
            jCommander.setAcceptUnknownOptions(false);
            // Unknown options are now rejected, and positional values pass through the same
            // validators as named ones.
            jCommander.parse(newCommandLine.toArray(new String[0]));
        }
    }

    /**
     * @return the HTTP port to use.
     */
    public Integer getHttpPort() {
        return httpPort;
    }

    /**
     * @return the HTTPS port to use.
     */
    public Integer getHttpsPort() {
        return httpsPort;
    }

    /**
     * @return the session timeout in seconds.
     */
    public Integer getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * @return the base AM URL to use for OpenID configuration discovery
     */
    public String getAmBaseDiscoveryUrl() {
        return amBaseDiscoveryUrl;
    }

    /**
     * @return the latency duration in seconds.
     */
    public Integer getLatencyDuration() {
        return latencyDuration;
    }

    /**
     * @return whether the help should be displayed or not.
     */
    public boolean isUsageRequired() {
        return help;
    }

    /**
     * Display usage.
     */
    public void displayUsage() {
        jCommander.usage();
    }

    /**
     * Accepts only decimal integers from 1 to 65535. Non-numeric text and out-of-range numbers
     * both raise the same exception.
     */
    public static class PortNumberValidator implements IParameterValidator {
        @Override
        public void validate(String name, String value) {
            // Built up front so that the parse failure and the range failure report the same
            // message.
            ParameterException parameterException =
                    new ParameterException(String.format("Value '%s' for parameter named '%s' is not valid port number"
                            + " (expecting 1-65535)\"", value, name));

            int port;
            try {
                port = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw parameterException;
            }
            if (port <= 0 || port > 65535) {
                throw parameterException;
            }
        }
    }

    /**
     * Requires a non-empty value that parses as a URI and converts to a URL. A relative URI or an
     * unknown scheme makes toURL throw, and that is reported as the same error.
     */
    public static class UrlValidator implements IParameterValidator {
        @Override
        public void validate(String name, String value) {
            ParameterException parameterException =
                    new ParameterException(String.format("Parameter '%s' must be a valid URL", name));

            if (Strings.isNullOrEmpty(value)) {
                throw parameterException;
            }
            try {
                new URI(value).toURL();
            } catch (IllegalArgumentException | MalformedURLException | URISyntaxException e) {
                throw parameterException;
            }
        }
    }

    /**
     * Rejects non-numeric text, values outside the int range (they fail parsing) and negative
     * numbers.
     */
    public static class PositiveIntegerValidator implements IParameterValidator {
        @Override
        public void validate(String name, String value) {
            ParameterException parameterException =
                    new ParameterException(String.format("Parameter '%s' must be a positive integer", name));

            int n;
            try {
                n = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw parameterException;
            }

            if (n < 0) {
                throw parameterException;
            }
        }
    }
}

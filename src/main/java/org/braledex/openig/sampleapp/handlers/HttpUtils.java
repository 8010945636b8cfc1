/*
 * Shared helpers for the sample handlers. They write HTML responses with an exact byte length,
 * fill page templates with request, session and routing-context data, escape HTML, and load
 * classpath resources as text. Template filling is plain substitution, either of fixed marker
 * words or of {{name}} markers looked up in the routing context. Request-derived text goes through
 * escapeHtml before it reaches a page.
 */
package org.braledex.openig.sampleapp.handlers;

import static java.lang.String.format;
import static java.lang.System.lineSeparator;
import static java.util.logging.Logger.getLogger;
import static org.braledex.http.util.Uris.urlDecodePathElement;
import static org.braledex.openig.sampleapp.Constants.SESSION_KEY_USERNAME;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.http.HttpVersion;
import io.vertx.core.net.HostAndPort;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.Session;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.braledex.util.annotations.VisibleForTesting;

/**
 * Utility class to optimize code duplication.
 */
public final class HttpUtils {

    private static final Logger LOGGER = getLogger(HttpUtils.class.getName());

    /**
     * Matches {{name}} where the name is ASCII letters only; group 1 holds the name.
     */
    private static final Pattern REQUEST_PARAM_PATTERN = Pattern.compile("\\{\\{([a-zA-Z]+)}}");
    private static final String TEXT_HTML = "text/html";
    /**
     * getResourceAsString ends every line with this separator, and replacePlaceHolders masks it
     * while substituting.
     */
    public static final String EOL = lineSeparator();

    private HttpUtils() {
        // Utility class
    }

    /**
     * Writes a HTTP success response (status code 200).
     *
     * @param response the response
     * @param content the content as a string
     */
    public static void writeSuccessResponse(HttpServerResponse response, String content) {
        writeResponse(response, content, 200);
    }

    /**
     * Writes a HTTP response.
     *
     * @param response the response
     * @param content the content as a string
     * @param status the status
     */
    public static void writeResponse(HttpServerResponse response, String content, int status) {
        response.setStatusCode(status);
        response.putHeader("content-type", TEXT_HTML);
        // The length counts UTF-8 bytes, not characters, to match the encoded body: "é" is one
        // character but two bytes.
        response.putHeader("content-length", String.valueOf(content.getBytes(StandardCharsets.UTF_8).length));
        response.end(content);
    }

    /**
     * Replaces/interpolates the placeholders in the resource content with data from the request
     * and session objects.
     *
     * @param resource the content
     * @param routingContext the current routing context
     * @return the resource with placeholders replaced.
     */
    public static String replacePlaceHolders(String resource, RoutingContext routingContext) {
        Session session = routingContext.session();
        if (session != null) {
            // The session username replaces every USERNAME marker; with no session the marker is
            // left as it is.
            resource = resource.replaceAll("USERNAME", session.get(SESSION_KEY_USERNAME));
        }

        HttpServerRequest request = routingContext.request();

        /*
            The line separators are replaced by a temporary placeholder while the variables are replaced,
            then restored.
         */
        return resource.replaceAll(EOL, "####")
                .replace("VERSION", httpVersion(request.version()))
                .replace("METHOD", request.method().name())
                .replace("REQUEST_URI", escapeHtml(urlDecodePathElement(request.uri())))
                .replace("COOKIES", extractCookies(request.headers().getAll("cookie")))
                .replace("HEADERS", extractHeaders(request))
                .replace("AUTHORITY", escapeHtml(extractAuthority(request)))
                .replace("QUERY_PARAMETERS", extractQueryParameters(request))
                .replaceAll("####", EOL);
    }

    static String httpVersion(HttpVersion version) {
        // Maps the Vert.x enum to the protocol's text form, for example HTTP_2 to "HTTP/2".
        return switch (version) {
            case HTTP_1_0 -> "HTTP/1.0";
            case HTTP_1_1 -> "HTTP/1.1";
            case HTTP_2 -> "HTTP/2";
        };
    }

    /**
     * Replaces the {{name}} placeholders in the resource content with the matching routing context data.
     *
     * @param resource the content
     * @param routingContext the current routing context
     * @return the resource with placeholders replaced.
     */
    public static String replaceRequestPlaceholders(String resource, RoutingContext routingContext) {
        // Each marker becomes the string form of the context value with that name, or "null" when
        // there is none. With user=bob stored, "Hi {{user}}" gives "Hi bob"; a name with a hyphen,
        // such as x-openig-user, never matches.
        return REQUEST_PARAM_PATTERN.matcher(resource)
                .replaceAll(result -> // $1 equals variable_name
                        Optional.ofNullable(routingContext.get(result.group(1)))
                                .map(Object::toString)
                                .orElse("null"));
    }

    /**
     * Escapes the characters that HTML gives a meaning to, so that request data shows as text in a page.
     *
     * @param value the text
     * @return the text with {@code & < > " '} replaced by their character references
     */
    static String escapeHtml(String value) {
        // & is escaped first so that the ampersands of the entities added afterwards are not
        // escaped again; "<a&b>" becomes "&lt;a&amp;b&gt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String extractCookies(Iterable<String> cookieHeader) {
        StringBuilder cookies = new StringBuilder();
        for (String line : cookieHeader) {
            // Each header line is split at ';' without trimming, so "a=1; b=2" gives "a=1" and "
            // b=2" as separate bold lines.
            for (String cookie : line.split(";")) {
                cookies.append("<b>").append(escapeHtml(cookie)).append("</b>").append("<br>");
            }
        }
        return cookies.toString();
    }

    private static String extractHeaders(HttpServerRequest request) {
        StringBuilder headers = new StringBuilder();
        for (String name : request.headers().names()) {
            // One line per value, so a header sent twice appears twice under the same name.
            for (String header : request.headers().getAll(name)) {
                headers.append("<b>").append(escapeHtml(name)).append("</b>").append(": ")
                        .append(escapeHtml(header)).append("<br>");
            }
        }
        return headers.toString();
    }

    private static String extractAuthority(HttpServerRequest request) {
        HostAndPort authority = request.authority();
        // Gives empty text when the request has no authority.
        return authority != null ? authority.toString() : "";
    }

    @VisibleForTesting
    public static String extractQueryParameters(HttpServerRequest request) {
        StringBuilder parameters = new StringBuilder();
        String queryString = request.query();

        if (queryString != null) {
            // The raw query string is shown first, escaped, followed by each pair on its own line.
            parameters.append("<b id='queryParameters'>").append(escapeHtml(queryString)).append("</b><br>");
            String[] params = queryString.split("&");
            for (String param : params) {
                String[] result = param.split("=");
                // Only pieces that split into an even count are shown, using the first two parts.
                // "a=1" shows a: 1 and "a=b=c=d" shows a: b. "flag", "a=" (split drops the
                // trailing empty part) and "a=b=c" are skipped. Values are not URL-decoded.
                if (result.length % 2 == 0) {
                    parameters.append("<b>").append(escapeHtml(result[0])).append("</b>").append(": ")
                            .append(escapeHtml(result[1]))
                            .append("<br>");
                }
            }
        }
        return parameters.toString();
    }

    /**
     * Retrieves the resource as String.
     *
     * @param resource the resource
     * @return the resource content
     */
    public static synchronized String getResourceAsString(String resource) {
        // Synchronized, so concurrent callers load resources one at a time.
        StringBuilder content = new StringBuilder();
        // For a missing resource, getResourceAsStream returns null and the Scanner constructor
        // throws; this is logged and turned into an empty string.
        try (Scanner scanner = new Scanner(HttpUtils.class.getResourceAsStream(resource))) {
            while (scanner.hasNextLine()) {
                // Every line, the last included, ends with EOL whatever separator the file used.
                content.append(scanner.nextLine()).append(EOL);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, format("An exception occurred when trying to get the resource %s", resource), ex);
            return "";
        }
        return content.toString();
    }

}

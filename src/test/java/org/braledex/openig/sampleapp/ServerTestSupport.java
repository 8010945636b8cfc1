/*
 * Starts one SampleApplication for the whole test run on two free ports. It gives subclasses
 * helpers that build requests against the HTTP port, send them with one shared HTTP/1.1 client,
 * and pull the session cookie out of a response. Because application is static and checked while
 * synchronised, every test class in the same JVM reuses this one server and its settings.
 */
package org.braledex.openig.sampleapp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the server once, as SampleApplication runs it, on free ports, for the tests that talk to it.
 */
abstract class ServerTestSupport {

    static final String AM_URL = "http://am.test:8080/am/oauth2";
    /**
     * In seconds; HandlersTest sleeps past it to see a session expire, and LATENCY seconds is the
     * default delay that StartAndCoreRoutesTest measures on /slow.
     */
    static final int SESSION_TIMEOUT = 2;
    static final int LATENCY = 1;
    static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static final Pattern SESSION_COOKIE = Pattern.compile("session-cookie=([^;]*)");

    static int httpPort;
    static int httpsPort;
    private static SampleApplication application;

    @BeforeAll
    static synchronized void startServer() throws Exception {
        if (application == null) {
            httpPort = freePort();
            httpsPort = freePort();
            application = new SampleApplication();
            application.runServer(httpPort, httpsPort, SESSION_TIMEOUT, LATENCY, AM_URL);
        }
    }

    static HttpRequest.Builder request(String pathAndQuery) {
        return HttpRequest.newBuilder(URI.create("http://localhost:" + httpPort + pathAndQuery));
    }

    static HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String sessionCookie(HttpResponse<?> response) {
        Matcher matcher = SESSION_COOKIE.matcher(response.headers().firstValue("set-cookie").orElse(""));
        // Gives the cookie as name=value, ready to send back, or null when the response sets no
        // session cookie.
        return matcher.find() ? "session-cookie=" + matcher.group(1) : null;
    }

    /**
     * Binding port 0 lets the system choose a free port, which is released again when the socket
     * closes, so the server can bind it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

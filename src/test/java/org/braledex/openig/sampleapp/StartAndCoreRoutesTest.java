/*
 * Checks command-line parsing, the main entry point run in a separate JVM, and the core routes of
 * the shared server: HTTPS over HTTP/2, HEAD, /files, /echo and /slow. The parser tests build
 * CommandLineParser directly and need no server; the rest use the server and ports set up by
 * ServerTestSupport.
 */
package org.braledex.openig.sampleapp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beust.jcommander.ParameterException;

import io.vertx.core.json.JsonObject;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class StartAndCoreRoutesTest extends ServerTestSupport {

    @Test
    void parsesNamedPositionalAndMixedForms() {
        // Named options can set every value, including the latency, which has no positional slot.
        CommandLineParser named = new CommandLineParser("--http", "9000", "--https", "9443", "--session", "30",
                "--am-discovery-url", "http://am.test/oauth2", "--latency", "5");
        assertEquals(List.of(9000, 9443, 30, 5), List.of(named.getHttpPort(), named.getHttpsPort(),
                named.getSessionTimeout(), named.getLatencyDuration()));
        assertEquals("http://am.test/oauth2", named.getAmBaseDiscoveryUrl());

        // Bare values fill the HTTP port, HTTPS port, session timeout and discovery URL, in that
        // order.
        CommandLineParser positional = new CommandLineParser("9000", "9443", "30", "http://am.test/oauth2");
        assertEquals(List.of(9000, 9443, 30), List.of(positional.getHttpPort(), positional.getHttpsPort(),
                positional.getSessionTimeout()));
        assertEquals("http://am.test/oauth2", positional.getAmBaseDiscoveryUrl());

        // Bare values fill the positional slots not already set by name. Here 9000 becomes the
        // HTTP port and HTTPS keeps its default; below, 9443 after --http becomes the HTTPS port.
        CommandLineParser mixed = new CommandLineParser("--latency", "7", "9000");
        assertEquals(List.of(9000, CommandLineParser.DEFAULT_HTTPS_PORT, 7),
                List.of(mixed.getHttpPort(), mixed.getHttpsPort(), mixed.getLatencyDuration()));
        CommandLineParser namedThenBare = new CommandLineParser("--http", "9000", "9443");
        assertEquals(List.of(9000, 9443), List.of(namedThenBare.getHttpPort(), namedThenBare.getHttpsPort()));
    }

    @Test
    void rejectsBadValues() {
        // An out-of-range port, a non-numeric port, a negative timeout, a malformed URL and a
        // fifth positional value are all refused with ParameterException.
        assertThrows(ParameterException.class, () -> new CommandLineParser("--http", "70000"));
        assertThrows(ParameterException.class, () -> new CommandLineParser("--https", "port"));
        assertThrows(ParameterException.class, () -> new CommandLineParser("--session", "-1"));
        assertThrows(ParameterException.class, () -> new CommandLineParser("--am-discovery-url", "not a url"));
        assertThrows(ParameterException.class, () -> new CommandLineParser("1", "2", "3", "http://a.test", "5"));
    }

    @Test
    void mainPrintsUsageOrExitsOnBadValue() throws Exception {
        // main runs in a child JVM so its exit status can be read: --help must list the options
        // and end with 0, and an out-of-range port must print the validation message and end with
        // 2.
        Process help = startMain("--help");
        assertTrue(new String(help.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("--am-discovery-url"));
        assertEquals(0, help.waitFor());

        Process bad = startMain("--http", "70000");
        assertTrue(new String(bad.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                .contains("is not valid port number"));
        assertEquals(2, bad.waitFor());
    }

    @Test
    void httpsAnswersOverHttp2() throws Exception {
        // Trusts only the sample certificate from the classpath, so the request succeeds only if
        // the server presents a certificate that this trust store accepts.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        try (InputStream cert = getClass().getResourceAsStream("/tls/sampleapp-cert.pem")) {
            trusted.setCertificateEntry("sampleapp", CertificateFactory.getInstance("X.509").generateCertificate(cert));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        // Requesting HTTP/2 over TLS lets the client and server negotiate the version; the check
        // on response.version() shows the server chose HTTP/2 instead of falling back to HTTP/1.1.
        HttpClient client = HttpClient.newBuilder().sslContext(ssl).version(HttpClient.Version.HTTP_2).build();

        HttpResponse<String> response = client.send(HttpRequest.newBuilder(
                URI.create("https://localhost:" + httpsPort + "/echo")).build(),
                HttpResponse.BodyHandlers.ofString());

        assertEquals(HttpClient.Version.HTTP_2, response.version());
        assertEquals("https", new JsonObject(response.body()).getString("scheme"));
    }

    @Test
    void headAnswersEmpty200() throws Exception {
        HttpResponse<String> response = send(request("/any/path").method("HEAD", HttpRequest.BodyPublishers.noBody()));
        assertEquals(200, response.statusCode());
        assertEquals("", response.body());
    }

    @Test
    void filesServesZerosAndFailsOnBadSize() throws Exception {
        // size counts KiB: size=3 gives 3072 zero bytes, and a non-numeric size makes the server
        // fail with 500.
        HttpResponse<byte[]> response = CLIENT.send(request("/files?size=3").build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode());
        assertEquals("application/octet-stream", response.headers().firstValue("content-type").orElseThrow());
        assertArrayEquals(new byte[3 * 1024], response.body());

        assertEquals(500, send(request("/files?size=ten")).statusCode());
    }

    @Test
    void echoAnswersTheRequestAsJsonWithDate() throws Exception {
        // The repeated a parameter must come back as a two-element array, and the Cookie header as
        // a list of its raw values.
        HttpResponse<String> response = send(request("/echo/path?a=1&a=2").header("Cookie", "c=v"));
        // parse throws if the Date header is not in RFC 1123 form, which fails the test.
        DateTimeFormatter.RFC_1123_DATE_TIME.parse(response.headers().firstValue("Date").orElseThrow());
        JsonObject echo = new JsonObject(response.body());
        assertEquals("HTTP/1.1", echo.getString("version"));
        assertEquals("/echo/path?a=1&a=2", echo.getString("request_uri"));
        assertEquals("localhost", echo.getString("host"));
        assertEquals("/echo/path", echo.getString("path"));
        assertEquals("GET", echo.getString("method"));
        assertEquals(List.of("c=v"), echo.getJsonArray("cookies").getList());
        assertEquals(List.of("1", "2"), echo.getJsonObject("query_parameters").getJsonArray("a").getList());

        JsonObject form = new JsonObject(send(request("/echo")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("f=1&g=two"))).body());
        assertEquals(List.of("two"), form.getJsonObject("form").getJsonArray("g").getList());
        // A charset parameter on the content type must not stop the form from being parsed.
        JsonObject withCharset = new JsonObject(send(request("/echo")
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString("f=1"))).body());
        assertEquals(List.of("1"), withCharset.getJsonObject("form").getJsonArray("f").getList());
    }

    @Test
    void slowAnswersAfterTheLatency() throws Exception {
        long start = System.nanoTime();
        // latency_sec=0 overrides the server default, so the reply arrives in under 900 ms;
        // without it the default LATENCY of 1 s applies and the reply takes at least 1000 ms. Both
        // bodies are 1024 characters long.
        assertEquals(1024, send(request("/slow?latency_sec=0")).body().length());
        assertTrue(Duration.ofNanos(System.nanoTime() - start).toMillis() < 900);

        start = System.nanoTime();
        assertEquals(1024, send(request("/slow")).body().length());
        assertTrue(Duration.ofNanos(System.nanoTime() - start).toMillis() >= LATENCY * 1000);
    }

    /**
     * Builds a java command from this JVM's home and class path, so the child runs the same
     * SampleApplication; stderr is merged into stdout so the usage and error text are read from
     * one stream.
     */
    private static Process startMain(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                SampleApplication.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }
}

/*
 * Drives the request handlers through the shared running server over HTTP/1.1. It covers login,
 * logout and session expiry through the session cookie, credential refusal, a large upload to the
 * sink, WebFinger discovery, the UMA page and its escaping, the WebSocket echo, the static bank
 * page, and trailers read from a raw socket. The tests rely on the users alice/wonderland and
 * bob/builder being in the server's user table, and on the timings set in ServerTestSupport.
 */
package org.braledex.openig.sampleapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class HandlersTest extends ServerTestSupport {

    private static final String HELLO_ALICE = "Hello, alice!";
    private static final String LOGIN_FORM = "action=\"/login\"";

    @Test
    void logsInAndOutWithASession() throws Exception {
        // The login response is itself the home page filled from the request, so the X-Test header
        // sent by login() shows up in it.
        HttpResponse<String> login = login("alice", "wonderland");
        assertEquals(200, login.statusCode());
        assertTrue(login.body().contains(HELLO_ALICE));
        assertTrue(login.body().contains("<b>X-Test</b>: yes"));
        // The same cookie is replayed: home works while the session lives, and after /logout it
        // shows the login form again, so the session was destroyed on the server and not just
        // dropped by the client.
        String cookie = sessionCookie(login);
        assertTrue(send(request("/home").header("Cookie", cookie)).body().contains(HELLO_ALICE));

        assertTrue(send(request("/logout").header("Cookie", cookie)).body().contains(LOGIN_FORM));
        assertTrue(send(request("/home").header("Cookie", cookie)).body().contains(LOGIN_FORM));
    }

    @Test
    void refusesWrongOrMissingCredentials() throws Exception {
        // A wrong password, an unknown user and each empty field must all give the same 403 with
        // the body Forbidden.
        for (String[] credentials : List.of(new String[] { "alice", "builder" }, new String[] { "nobody", "builder" },
                new String[] { "alice", "" }, new String[] { "", "wonderland" })) {
            HttpResponse<String> response = login(credentials[0], credentials[1]);
            assertEquals(403, response.statusCode());
            assertEquals("Forbidden", response.body());
        }
    }

    @Test
    void sessionExpiresAfterTheTimeout() throws Exception {
        String cookie = sessionCookie(login("bob", "builder"));
        // Waits the 2 second session timeout plus a 1.5 second margin, 3500 ms in all, before
        // replaying the cookie, giving the server time to expire the session.
        Thread.sleep(SESSION_TIMEOUT * 1000L + 1500);
        assertTrue(send(request("/").header("Cookie", cookie)).body().contains(LOGIN_FORM));
    }

    @Test
    void sinkReadsALargeUpload() throws Exception {
        // Four MiB of zeros are posted to /files; the test checks only for a 200, which comes
        // after the whole body has been read.
        HttpResponse<String> response = send(request("/files")
                .POST(HttpRequest.BodyPublishers.ofByteArray(new byte[4 * 1024 * 1024])));
        assertEquals(200, response.statusCode());
    }

    @Test
    void webFingerAnswersTheIssuer() throws Exception {
        HttpResponse<String> response = send(request("/.well-known/webfinger?resource=acct:alice@am.test"
                + "&rel=http://openid.net/specs/connect/1.0/issuer"));
        assertEquals(200, response.statusCode());
        assertEquals("application/jrd+json", response.headers().firstValue("content-type").orElseThrow());
        JsonObject jrd = new JsonObject(response.body());
        assertEquals("acct:alice@am.test", jrd.getString("subject"));
        JsonObject link = jrd.getJsonArray("links").getJsonObject(0);
        assertEquals("http://openid.net/specs/connect/1.0/issuer", link.getString("rel"));
        assertEquals(AM_URL, link.getString("href"));

        // A missing resource parameter gives 400, and any other path sent to the handler gives
        // 404.
        assertEquals(400, send(request("/.well-known/webfinger")).statusCode());
        assertEquals(404, send(request("/.well-known/other?resource=acct:alice@am.test")).statusCode());
    }

    @Test
    void umaShowsTheRequestThatReachedIt() throws Exception {
        // The X-Note value holds HTML, so the page must show it escaped rather than as markup.
        String page = send(request("/uma/resource?scope=read").header("X-Note", "<i>a & b</i>")).body();
        assertTrue(page.contains("GET /uma/resource?scope=read"));
        assertTrue(page.contains("<b>scope</b>: read"));
        assertTrue(page.contains("<b>X-Note</b>: &lt;i&gt;a &amp; b&lt;/i&gt;"));
    }

    @Test
    void webSocketPageAndEcho() throws Exception {
        assertTrue(send(request("/websocket")).body().contains("/websocket/echo"));

        CompletableFuture<String> echoed = new CompletableFuture<>();
        // The future receives the first text frame; both waits are bounded to 5 seconds, so a
        // silent server fails the test instead of hanging it.
        WebSocket webSocket = CLIENT.newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + httpPort + "/websocket/echo"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                        echoed.complete(data.toString());
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        webSocket.sendText("ping", true);
        assertEquals("ping", echoed.get(5, TimeUnit.SECONDS));
        webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "");
    }

    @Test
    void bankServesItsPage() throws Exception {
        HttpResponse<String> response = send(request("/bank/"));
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("<h1>Sample bank</h1>"));
    }

    @Test
    void trailersFollowTheChunkedBody() throws Exception {
        // A raw socket shows the bytes on the wire, including the trailer section after the final
        // zero-size chunk; Connection: close makes the server end the connection so readAllBytes
        // returns.
        try (Socket socket = new Socket("localhost", httpPort)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET /trailers?a=1&b=2 HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            String response = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            assertTrue(response.contains("transfer-encoding: chunked"), response);
            assertTrue(response.contains("Trailer: a, b"), response);
            // The response must end with the last chunk (0), then the trailers a: 1 and b: 2, then
            // the blank line that closes the message.
            assertTrue(response.endsWith("\r\n0\r\na: 1\r\nb: 2\r\n\r\n"), response);
        }
    }

    /**
     * Posts a URL-encoded form with an extra X-Test header; the values are not encoded, so they
     * must not contain & or =.
     */
    private static HttpResponse<String> login(String username, String password) throws Exception {
        return send(request("/login")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("X-Test", "yes")
                .POST(HttpRequest.BodyPublishers.ofString("username=" + username + "&password=" + password)));
    }
}

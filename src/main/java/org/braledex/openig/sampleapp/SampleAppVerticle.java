/*
 * Starts a Vert.x web application that serves one router on both a plain HTTP listener and a TLS
 * listener, taking its ports, session timeout, latency and discovery URL from the verticle config.
 * Routes are matched in registration order: HEAD requests are answered first, the file routes come
 * before the date and session handlers, and a final catch-all route sits at the end. The HTTPS
 * server is started only after the HTTP listen succeeds, so the start promise completes only when
 * both are bound and fails on the first failure. Only the HTTP server gets the WebSocket echo
 * handler.
 */
package org.braledex.openig.sampleapp;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpVersion;
import io.vertx.core.net.PemKeyCertOptions;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.SessionHandler;
import io.vertx.ext.web.handler.StaticHandler;
import io.vertx.ext.web.sstore.LocalSessionStore;

import java.time.Clock;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.braledex.openig.sampleapp.handlers.ControlledLatencyHandler;
import org.braledex.openig.sampleapp.handlers.DisplayJwtHandler;
import org.braledex.openig.sampleapp.handlers.EchoHandler;
import org.braledex.openig.sampleapp.handlers.EchoWebSocketHandler;
import org.braledex.openig.sampleapp.handlers.FilesHandler;
import org.braledex.openig.sampleapp.handlers.JwtSecretsHandler;
import org.braledex.openig.sampleapp.handlers.SampleHandler;
import org.braledex.openig.sampleapp.handlers.SinkHandler;
import org.braledex.openig.sampleapp.handlers.StaticBankHandler;
import org.braledex.openig.sampleapp.handlers.TrailersHandler;
import org.braledex.openig.sampleapp.handlers.UmaHandler;
import org.braledex.openig.sampleapp.handlers.WebFingerHandler;
import org.braledex.openig.sampleapp.handlers.WebSocketHandler;

/**
 * Verticle which creates an HTTP server and an HTTPS server sharing the same router, which handles
 * multiple content types.
 */
public class SampleAppVerticle extends AbstractVerticle {

    private static final Logger LOGGER = Logger.getLogger(SampleAppVerticle.class.getName());
    /**
     * A zone is required to format an Instant with this pattern; without it formatting throws
     * because the instant has no date fields.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.RFC_1123_DATE_TIME.withLocale(Locale.US)
            .withZone(ZoneId.of("UTC"));

    @Override
    public void start(Promise<Void> startPromise) throws Exception {
        // These keys must match the ones the deployer puts in the config; the ports are unboxed
        // when passed to the int option builders, and sessionTimeout is unboxed in sessionHandler,
        // so a missing key fails there.
        final Integer port = config().getInteger("httpPort");
        final Integer sslPort = config().getInteger("httpsPort");
        final Integer sessionTimeout = config().getInteger("sessionTimeout");
        final Integer latencyDuration = config().getInteger("latencyDuration");
        final String amBaseDiscoveryUrl = config().getString("amBaseDiscoveryUrl");

        final Router router = Router.router(vertx);
        // Registered first and never calls next, so a HEAD request skips every later handler,
        // including the session and catch-all routes.
        router.route()
              .method(HttpMethod.HEAD)
              .handler(this::headHandler);

        // These routes come before the date and session handlers, so those run for /files requests
        // only if the file handlers pass control on.
        router.get("/files/*").handler(new FilesHandler());
        router.post("/files/*").handler(new SinkHandler());

        // Calls next after setting the header, so every request that reaches it continues to the
        // routes below.
        router.route().handler(this::dateHeaderHandler);

        router.route().handler(sessionHandler(vertx, sessionTimeout));

        // bulk serving of static files under /css/
        router.route("/css/*").handler(StaticHandler.create("css"));

        // POST requests on /jwt* match this route before the any-method route below;
        // DisplayJwtHandler sees them only if JwtSecretsHandler calls next.
        router.post("/jwt*").handler(new JwtSecretsHandler());
        router.route("/jwt*").handler(new DisplayJwtHandler());
        router.route("/.well-known/*").handler(new WebFingerHandler(amBaseDiscoveryUrl));
        router.route("/uma*").handler(new UmaHandler());
        router.route("/websocket*").handler(new WebSocketHandler());
        router.route("/bank/*").handler(new StaticBankHandler());
        router.route("/trailers").handler(new TrailersHandler());
        router.route("/echo*").handler(new EchoHandler());
        router.route("/slow*").handler(new ControlledLatencyHandler(vertx, latencyDuration));

        // catch-all route for any other request
        router.route().handler(new SampleHandler());

        vertx.createHttpServer(createHttpServerOptions(port))
              .requestHandler(router)
              .webSocketHandler(new EchoWebSocketHandler())
              .listen(httpResult -> {
                  // On failure the HTTPS server is never created, and the deployment fails with
                  // the bind error.
                  if (httpResult.failed()) {
                      LOGGER.info("Unable to listen for HTTP on port " + port +  ".");
                      startPromise.fail(httpResult.cause());
                  } else {
                      // Shares the same router as the HTTP server, but no WebSocket handler is set
                      // on this one.
                      vertx.createHttpServer(createHttpSslServerOptions(sslPort))
                           .requestHandler(router)
                           .listen(httpsResult -> {
                               if (httpsResult.failed()) {
                                   LOGGER.info("Unable to listen for HTTPS on port " + sslPort + ".");
                                   startPromise.fail(httpsResult.cause());
                               } else {
                                   // Completing here, after both listens succeed, is what marks
                                   // this verticle instance as deployed.
                                   startPromise.complete();
                               }
                           });
                  }
              });
    }

    /**
     * Add a RFC 1123 formatted date header to response.
     */
    private void dateHeaderHandler(final RoutingContext routingContext) {
        // A fresh UTC instant is taken for each request, so the header reflects when this handler
        // ran.
        String formattedDate = FORMATTER.format(Clock.systemUTC().instant());
        routingContext.response().putHeader("Date", formattedDate);
        routingContext.next();
    }

    /**
     * Answers HEAD requests with an empty 200 response.
     */
    private void headHandler(final RoutingContext routingContext) {
        // Ends the response without a body and without calling next.
        routingContext.response().setStatusCode(200).end();
    }

    /**
     * Set up a session handler to help remember the state for the logged in user.
     *
     * @return A session handler.
     */
    private Handler<RoutingContext> sessionHandler(final Vertx vertx, final Integer sessionTimeout) {
        // The config holds seconds but Vert.x expects milliseconds, so 60 becomes 60000.
        return SessionHandler.create(LocalSessionStore.create(vertx)).setSessionCookieName("session-cookie")
                             .setSessionTimeout(sessionTimeout * 1000);
    }

    /**
     * Creates an {@link HttpServerOptions} for http.
     *
     * @param port
     *         The http port.
     * @return An {@link HttpServerOptions} for http.
     */
    private static HttpServerOptions createHttpServerOptions(final int port) {
        return new HttpServerOptions().setPort(port);
    }

    /**
     * Creates an {@link HttpServerOptions} for SSL.
     *
     * @param port
     *         The https port.
     * @return An {@link HttpServerOptions} for SSL.
     */
    private static HttpServerOptions createHttpSslServerOptions(final int port) {
        // Reuses the plain options for the port, then adds TLS and ALPN offering HTTP/2 before
        // HTTP/1.1; the PEM paths are relative to the working directory.
        return createHttpServerOptions(port).setSsl(true)
                                            .setKeyCertOptions(new PemKeyCertOptions().setCertPath("tls/sampleapp-cert.pem")
                                                                                      .setKeyPath("tls/sampleapp-key.pem"))
                                            .setUseAlpn(true).setAlpnVersions(List.of(HttpVersion.HTTP_2, HttpVersion.HTTP_1_1));
    }
}

package org.braledex.openig.sampleapp;

import com.beust.jcommander.ParameterException;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.JsonObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Spins up {@link SampleAppVerticle} instances to create the Vertx server.
 *
 * Usage:
 *
 * <pre>{@code
 *     java {JVM_OPTIONS} -jar {SAMPLE_APP_JAR} [--http {HTTP_PORT}] [--https {HTTPS_PORT}] [--session {SESSION_TIMEOUT}]
 *         [--am-discovery-url {AM_BASE_URL}] [--latency {LATENCY}]
 * }</pre>
 *
 * <dl>
 *   <dt>{@code JVM_OPTIONS}</dt><dd>JVM options and system properties (e.g. {@code -ea})</dd>
 *   <dt>{@code HTTP_PORT}</dt><dd>port used for HTTP traffic (8081 by default)</dd>
 *   <dt>{@code HTTPS_PORT}</dt><dd>port used for HTTPS traffic (8444 by default)</dd>
 *   <dt>{@code SESSION_TIMEOUT}</dt><dd>session timeout in seconds (60s by default)</dd>
 *   <dt>{@code AM_BASE_URL}</dt><dd>AM Base URL for discovery (http://openam.example.com:8088/openam/oauth2 by default)</dd>
 *   <dt>{@code LATENCY}</dt><dd>simulated request latency in seconds (2s by default)</dd>
 * </dl>
 **/
public final class SampleApplication {

    private static final Logger LOGGER = Logger.getLogger(SampleApplication.class.getName());

    private final Vertx vertx;

    SampleApplication() {
        VertxOptions vertxOptions = new VertxOptions();
        // The interval is in milliseconds (30 s), so blocked-thread warnings are checked less
        // often.
        vertxOptions.setBlockedThreadCheckInterval(30000L);
        vertx = Vertx.vertx(vertxOptions);
    }

    public static void main(final String[] args) throws InterruptedException {
        // Stays null only when parsing throws, and that path ends the JVM with System.exit before
        // the value is used.
        CommandLineParser commandLine = null;
        try {
            commandLine = new CommandLineParser(args);
        } catch (ParameterException exception) {
            Logger.getAnonymousLogger().severe(exception.getMessage());
            exception.usage();
            // Exit code 2 means bad arguments, while 0 follows a help request.
            System.exit(2);
        }

        if (commandLine.isUsageRequired()) {
            commandLine.displayUsage();
            System.exit(0);
        }

        final SampleApplication sampleApplication = new SampleApplication();
        // Closes Vert.x when the JVM shuts down, for example on Ctrl+C.
        Runtime.getRuntime()
               .addShutdownHook(new Thread(sampleApplication::shutdownNow, "shutDownHook"));
        sampleApplication.runServer(commandLine.getHttpPort(),
                                    commandLine.getHttpsPort(),
                                    commandLine.getSessionTimeout(),
                                    commandLine.getLatencyDuration(),
                                    commandLine.getAmBaseDiscoveryUrl());
    }

    /**
     * Shutdown hook for the Vertx application.
     */
    void shutdownNow() {
        // Blocks until Vert.x has finished closing. If the thread is interrupted, the stack trace
        // is printed and the method returns without waiting.
        final CountDownLatch latch = new CountDownLatch(1);
        vertx.close(event -> latch.countDown());
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * This will deploy the verticle while providing it with JsonObjects as configurations.
     *
     * @param httpPort
     *         The http port.
     * @param httpsPort
     *         The https port.
     * @param sessionTimeout
     *         The session timeout in seconds.
     * @param latencyDuration
     *         The simulated request latency in seconds.
     * @param amBaseDiscoveryUrl
     *         The AM base URL for OpenID discovery.
     *
     * @throws InterruptedException
     *         if interrupted while waiting the deployment to complete
     */
    void runServer(final int httpPort,
                   final int httpsPort,
                   final int sessionTimeout,
                   final int latencyDuration,
                   final String amBaseDiscoveryUrl) throws InterruptedException {

        // These keys must match the names read in SampleAppVerticle.start.
        final JsonObject config = new JsonObject().put("httpPort", httpPort)
                                                  .put("httpsPort", httpsPort)
                                                  .put("sessionTimeout", sessionTimeout)
                                                  .put("latencyDuration", latencyDuration)
                                                  .put("amBaseDiscoveryUrl", amBaseDiscoveryUrl);
        // One verticle per processor. For example, 8 cores gives 8 instances sharing both ports.
        int instances = Runtime.getRuntime().availableProcessors();
        final DeploymentOptions deploymentOptions = new DeploymentOptions().setConfig(config).setInstances(instances);

        final CountDownLatch latch = new CountDownLatch(1);
        // The deployment callback always overwrites this before the latch is released, so the
        // initial value is never read.
        final AtomicBoolean started = new AtomicBoolean(true);
        LOGGER.log(Level.INFO, "All {0} verticles started on ports : [{1}, {2}]", new Object[] {instances,
                String.valueOf(httpPort),
                String.valueOf(httpsPort)});
        LOGGER.log(Level.INFO, "Using session timeout of: {0}s", sessionTimeout);
        LOGGER.log(Level.INFO, "Using default latency duration of: {0}s", latencyDuration);
        LOGGER.log(Level.INFO, "Using AM base for OpenID Discovery URL: {0}", amBaseDiscoveryUrl);
        // The callback runs on a Vert.x thread, and the latch keeps the calling thread waiting for
        // the outcome.
        vertx.deployVerticle(SampleAppVerticle.class.getName(), deploymentOptions, event -> {
            started.set(event.succeeded());
            if (event.failed()) {
                LOGGER.log(Level.SEVERE, "Unable to start the server. Exiting.", event.cause());
            }
            latch.countDown();
        });
        latch.await();
        // After a failed deployment Vert.x is closed and main returns.
        if (!started.get()) {
            shutdownNow();
        } else {
            LOGGER.info("Press Ctrl+C to stop the server.");
        }
    }
}

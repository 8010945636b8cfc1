/*
 * Answers every request with status 200 and the same 1 KB body, either at once or after a delay in
 * whole seconds. The delay comes from the latency_sec query parameter or, when that is absent,
 * from the constructor value. Delays run on a Vert.x timer, so no thread waits while a response is
 * pending; the timer callback keeps the routing context and ends the response there.
 */
package org.braledex.openig.sampleapp.handlers;

import static java.lang.String.format;
import static java.util.logging.Logger.getLogger;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.RoutingContext;

import java.util.logging.Logger;

/**
 * Handler to simulate various response delays.
 */
public class ControlledLatencyHandler implements Handler<RoutingContext> {

    private static final Logger LOGGER = getLogger(ControlledLatencyHandler.class.getName());
    /**
     * 1023 'A' characters plus a newline make exactly 1024 bytes, and this one buffer is passed to
     * every end call.
     */
    private static final Buffer ONE_KB_BUFFER = Buffer.buffer("A".repeat(1023) + "\n");

    private final Vertx vertx;
    private final int defaultLatency;

    /**
     * Parametrized Constructor.
     * @param vertx the vertx instance
     * @param defaultLatency the default latency value defined by the user (in second)
     */
    public ControlledLatencyHandler(Vertx vertx, Integer defaultLatency) {
        this.vertx = vertx;
        // A null defaultLatency fails here with NullPointerException on unboxing.
        this.defaultLatency = defaultLatency;
    }

    @Override
    public void handle(RoutingContext routingContext) {
        HttpServerRequest request = routingContext.request();

        String delayParam = request.getParam("latency_sec");
        int latencyValue = defaultLatency;
        if (delayParam != null) {
            // Non-numeric text throws NumberFormatException out of handle.
            latencyValue = Integer.parseInt(delayParam);
        }

        if (latencyValue == 0) {
            HttpServerResponse response = routingContext.response().setStatusCode(200);
            response.end(ONE_KB_BUFFER);
        } else {
            // Seconds are turned into milliseconds as a long, so latency_sec=3 schedules 3000 ms.
            long timerId = vertx.setTimer(latencyValue * 1000L, id -> {
                LOGGER.finest(format("Completing id=%d", id));
                HttpServerResponse response = routingContext.response().setStatusCode(200);
                response.end(ONE_KB_BUFFER);
            });
            LOGGER.finest(format("Scheduled request %d with latencyValue=%d", timerId, latencyValue));
        }
    }
}

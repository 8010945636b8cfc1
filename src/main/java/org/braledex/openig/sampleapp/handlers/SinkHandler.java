/*
 * Reads an uploaded body to its end, dropping each chunk as it arrives rather than buffering it,
 * and only after the last chunk answers 200 with an empty body.
 */
package org.braledex.openig.sampleapp.handlers;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

/**
 * Handler reading an uploaded body to its end and discarding it.
 */
public class SinkHandler implements Handler<RoutingContext> {

    @Override
    public void handle(RoutingContext routingContext) {
        HttpServerRequest request = routingContext.request();
        request.handler(buffer -> {
            // discarded
        });
        request.endHandler(event -> routingContext.response().setStatusCode(200).end());
    }
}

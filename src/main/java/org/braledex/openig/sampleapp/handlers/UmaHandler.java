/*
 * Answers 200 with the /uma.html page, its placeholders filled from the current request, so the
 * page shows the request line, parameters and headers that arrived.
 */
package org.braledex.openig.sampleapp.handlers;

import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

/**
 * Handler of the resource protected with UMA: shows the request that reached it.
 */
public class UmaHandler implements Handler<RoutingContext> {

    @Override
    public void handle(RoutingContext routingContext) {
        String resource = HttpUtils.replacePlaceHolders(HttpUtils.getResourceAsString("/uma.html"), routingContext);
        HttpUtils.writeSuccessResponse(routingContext.response(), resource);
    }
}

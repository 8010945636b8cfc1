/*
 * Ends every request with status 403 and the text "Forbidden" as an HTML body, through
 * HttpUtils.writeResponse.
 */
package org.braledex.openig.sampleapp.handlers;

import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

/**
 * Handler to return a Forbidden response.
 */
public class ForbiddenHandler implements Handler<RoutingContext> {

    @Override
    public void handle(RoutingContext routingContext) {
        HttpUtils.writeResponse(routingContext.response(), "Forbidden", 403);
    }

}

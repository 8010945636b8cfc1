/*
 * Answers 200 with the /websocket.html page as stored, without the placeholder filling that the
 * login and UMA pages get; the tests expect it to reference /websocket/echo.
 */
package org.braledex.openig.sampleapp.handlers;

import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

/**
 * Handler to return the page that talks to the WebSocket echo (see {@link EchoWebSocketHandler}).
 */
public class WebSocketHandler implements Handler<RoutingContext> {

    @Override
    public void handle(RoutingContext routingContext) {
        HttpUtils.writeSuccessResponse(routingContext.response(), HttpUtils.getResourceAsString("/websocket.html"));
    }
}

/*
 * Echoes every text frame back to the sender on sockets opened at /websocket/echo; sockets on
 * other paths get no message handler.
 */
package org.braledex.openig.sampleapp.handlers;

import io.vertx.core.Handler;
import io.vertx.core.http.ServerWebSocket;

/**
 * Handler to
 * - echo text message in a web socket context
 */
public class EchoWebSocketHandler implements Handler<ServerWebSocket> {

    @Override
    public void handle(ServerWebSocket ws) {
        if (ws.path().equals("/websocket/echo")) {
            // Simple Echo
            ws.textMessageHandler(ws::writeTextMessage);
        }
    }
}

/*
 * Delegates every request to one Vert.x StaticHandler, created once per instance, that serves
 * files under the bank web root; the tests expect /bank/ to return the bank page.
 */
package org.braledex.openig.sampleapp.handlers;

import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.StaticHandler;

/**
 * Handler serving the static pages of the sample bank, from the classpath folder {@code bank/}.
 */
public class StaticBankHandler implements Handler<RoutingContext> {

    private final StaticHandler staticHandler = StaticHandler.create("bank");

    @Override
    public void handle(RoutingContext routingContext) {
        staticHandler.handle(routingContext);
    }
}

/*
 * Answers every request with a 302 to the fixed location given at construction, with an empty
 * body; the location is sent exactly as given, with no check or encoding.
 */
package org.braledex.openig.sampleapp.handlers;

import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

/**
 * Handler to redirect the browser to another location with a 302 Found, so that it follows with a GET.
 */
public class TemporaryRedirectHandler implements Handler<RoutingContext> {

    private final String location;

    /**
     * Parametrized Constructor.
     * @param location the location to redirect to
     */
    public TemporaryRedirectHandler(String location) {
        this.location = location;
    }

    @Override
    public void handle(RoutingContext routingContext) {
        routingContext.response()
                .setStatusCode(302)
                .putHeader("Location", location)
                .end();
    }
}

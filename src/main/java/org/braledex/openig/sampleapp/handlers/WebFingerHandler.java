/*
 * Answers WebFinger lookups with a JSON Resource Descriptor that names the configured URL as the
 * OpenID issuer for whatever resource is asked about. Only the exact /.well-known/webfinger path
 * is served, with 404 elsewhere. The resource query parameter is required, with 400 when it is
 * absent or empty.
 */
package org.braledex.openig.sampleapp.handlers;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import org.braledex.util.Strings;

/**
 * Handler for the WebFinger discovery of the OpenID Provider issuer (OpenID Connect Discovery 1.0, section 2).
 */
public class WebFingerHandler implements Handler<RoutingContext> {

    private static final String ISSUER_REL = "http://openid.net/specs/connect/1.0/issuer";

    private final String amBaseDiscoveryUrl;

    /**
     * Parametrized Constructor.
     * @param amBaseDiscoveryUrl the issuer URL given for discovery
     */
    public WebFingerHandler(String amBaseDiscoveryUrl) {
        this.amBaseDiscoveryUrl = amBaseDiscoveryUrl;
    }

    @Override
    public void handle(RoutingContext routingContext) {
        HttpServerRequest request = routingContext.request();
        if (!"/.well-known/webfinger".equals(request.path())) {
            HttpUtils.writeResponse(routingContext.response(), "Not Found", 404);
            return;
        }
        String resource = request.getParam("resource");
        if (Strings.isNullOrEmpty(resource)) {
            HttpUtils.writeResponse(routingContext.response(), "The resource parameter is required", 400);
            return;
        }
        JsonObject jrd = new JsonObject()
                .put("subject", resource)
                .put("links", new JsonArray().add(new JsonObject().put("rel", ISSUER_REL)
                                                                  .put("href", amBaseDiscoveryUrl)));
        routingContext.response()
                .setStatusCode(200)
                .putHeader("content-type", "application/jrd+json")
                .end(jrd.encodePrettily());
    }
}

/*
 * Answers 200 with a chunked body naming the query parameters, then sends each parameter as an
 * HTTP trailer after the last chunk. For a=1&b=2 the Trailer header is "a, b", the body is
 * "Trailers: a, b", and the trailers are a: 1 and b: 2.
 */
package org.braledex.openig.sampleapp.handlers;

import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.RoutingContext;

/**
 * Handler answering a chunked response that sends each query parameter of the request as a trailer.
 */
public class TrailersHandler implements Handler<RoutingContext> {

    @Override
    public void handle(RoutingContext routingContext) {
        MultiMap parameters = routingContext.queryParams();
        String names = String.join(", ", parameters.names());
        // Chunked encoding is needed because HTTP/1.1 trailers can only follow the terminating
        // zero-size chunk.
        HttpServerResponse response = routingContext.response().setStatusCode(200).setChunked(true);
        if (!parameters.isEmpty()) {
            response.putHeader("Trailer", names);
        }
        response.trailers().addAll(parameters);
        response.end("Trailers: " + names + HttpUtils.EOL);
    }
}

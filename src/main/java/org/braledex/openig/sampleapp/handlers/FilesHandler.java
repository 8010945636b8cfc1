/*
 * Streams a body of size × 1024 zero bytes after declaring its exact length, writing one fresh
 * 1024-byte buffer per kilobyte.
 */
package org.braledex.openig.sampleapp.handlers;

import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.RoutingContext;

import java.util.stream.IntStream;

/**
 * Handler returning a zero-filled file of the requested size in kilobytes.
 */
public class FilesHandler implements Handler<RoutingContext> {

    private static final String ERROR_MESSAGE =
            "The file size must be specified as query parameter. Example : /files?size=10 for a 10KByte file.";

    @Override
    public void handle(RoutingContext routingContext) {
        int size = getFileSizeInKiloBytes(routingContext);
        HttpServerResponse response = routingContext.response();
        response.setStatusCode(200);
        // Multiplied as a long so that large sizes cannot overflow an int; size=10 gives 10240,
        // and size=0 gives an empty body.
        response.putHeader("content-length", String.valueOf(1024L * size));
        response.putHeader("content-type", "application/octet-stream");
        IntStream.range(0, size)
                .mapToObj(i -> Buffer.buffer(new byte[1024]))
                .forEach(response::write);
        response.end();
    }

    private static int getFileSizeInKiloBytes(RoutingContext routingContext) {
        try {
            // A missing size parameter yields an empty list, so get(0) throws
            // IndexOutOfBoundsException. That, non-numeric text and negative values all leave
            // handle as IllegalStateException carrying the usage message.
            int size = Integer.parseInt(routingContext.queryParam("size").get(0));
            if (size < 0) {
                throw new IllegalStateException(ERROR_MESSAGE);
            }
            return size;
        } catch (NumberFormatException | IndexOutOfBoundsException exception) {
            throw new IllegalStateException(ERROR_MESSAGE, exception);
        }
    }
}

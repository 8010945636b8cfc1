/*
 * Replies with a pretty-printed JSON description of the incoming request. For url-encoded POST or
 * PUT bodies it also includes the form fields. handle only builds the object and registers an end
 * handler. The reply is written from that callback, so nothing is sent until the whole body has
 * arrived.
 */
package org.braledex.openig.sampleapp.handlers;

import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import org.braledex.http.util.Uris;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * Handler to return in the response all the meta information of a request.
 */
public class EchoHandler implements Handler<RoutingContext> {

    @Override
    public void handle(RoutingContext routingContext) {
        HttpServerRequest request = routingContext.request();

        JsonObject jsonContent = new JsonObject();
        jsonContent.put("version", HttpUtils.httpVersion(request.version()));
        jsonContent.put("request_uri", Uris.urlDecodePathElement(request.uri()));
        jsonContent.put("scheme", request.scheme());
        // host is null when the request carries no authority.
        jsonContent.put("host", request.authority() != null ? request.authority().host() : null);
        jsonContent.put("path", request.path());
        if (request.query() != null) {
            jsonContent.put("query", request.query());
        }
        jsonContent.put("method", request.method().name());
        // Cookie headers are listed raw, one string per header line, without splitting.
        jsonContent.put("cookies", request.headers().getAll("cookie"));
        jsonContent.put("headers", toJsonObject(request.headers()));
        jsonContent.put("query_parameters", toJsonObject(request.params()));

        // Url-encoded form bodies of POST and PUT requests are added as "form"; other bodies are not echoed.
        // The response is written once the request has ended.
        if (HttpMethod.POST.equals(request.method()) || HttpMethod.PUT.equals(request.method())) {
            String contentType = request.getHeader("Content-Type");
            if (contentType != null
                    && "application/x-www-form-urlencoded".equalsIgnoreCase(contentType.split(";")[0].trim())) {
                handleFormRequest(request, jsonContent);
            } else {
                request.endHandler((handler) -> writeResponse(request, jsonContent));
            }
        } else {
            // no entity
            request.endHandler(handler -> writeResponse(request, jsonContent));
        }
    }

    private void handleFormRequest(HttpServerRequest request, JsonObject jsonContent) {
        // setExpectMultipart must be set before the body is read, so that formAttributes is filled
        // by the time the end handler runs.
        request.setExpectMultipart(true).endHandler(event -> {
            jsonContent.put("form", toJsonObject(request.formAttributes()));
            writeResponse(request, jsonContent);
        });
    }

    private void writeResponse(HttpServerRequest request, JsonObject jsonContent) {
        HttpServerResponse response = request.response();
        response.setStatusCode(200);
        response.putHeader("content-type", "application/json; charset=utf-8");
        response.end(jsonContent.encodePrettily());
    }

    @VisibleForTesting
    static JsonObject toJsonObject(MultiMap multiMap) {
        JsonObject json = new JsonObject();
        multiMap.names().forEach(name -> json.put(name, multiMap.getAll(name)));
        return json;
    }
}

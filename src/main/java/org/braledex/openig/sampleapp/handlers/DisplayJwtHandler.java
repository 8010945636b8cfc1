/*
 * Renders the jwt.html template for a JWT taken from the jwt query parameter or the x-openig-user
 * header. It shows the first key error, or the signature status, or decrypts an encrypted token
 * and redirects to the same page with the result. It reads context entries under the same keys
 * JwtSecretsHandler writes: one error per key source, or a signing handler and a decryption key.
 * Those entries must be in place before handle runs. Template markers are replaced by literal
 * substitution, and inserted request or exception text is HTML-escaped.
 */
package org.braledex.openig.sampleapp.handlers;

import static java.util.logging.Logger.getLogger;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.SignedThenEncryptedJwt;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * Handler to handle jwt.html page.
 */
public class DisplayJwtHandler implements Handler<RoutingContext> {

    private static final Logger LOGGER = getLogger(DisplayJwtHandler.class.getName());

    /**
     * The token is stored in the routing context under this name, which is also the request header
     * it is read from.
     */
    @VisibleForTesting
    public static final String ATTR_X_OPENIG_USER = "x-openig-user";

    private static final String ATTR_SIGNING_HANDLER = "signingHandler";
    private static final String DECRYPTION_KEY = "decryptionKey";
    private static final String KEYSTORE_ERROR = "keystoreError";
    private static final String SECRET_ERROR = "secretError";
    private static final String PEM_ERROR = "pemError";

    @Override
    public void handle(RoutingContext routingContext) {
        String resource = HttpUtils.getResourceAsString("/jwt.html");
        String jwt = retrieveJwtValue(routingContext);

        // The literal text "null" counts as absent, so ?jwt=null shows the same error as a missing
        // value.
        if (jwt == null || jwt.isEmpty() || jwt.equalsIgnoreCase("null")) {
            resource = resource.replace("<div class=\"hidden\">ERROR</div>",
                    String.format("<div class=\"red\">%s</div>", "The JWT cannot be null or empty"));
            HttpUtils.writeSuccessResponse(routingContext.response(), resource);
            return;
        }

        // Stored before any error handling, so it is present for a later handler reached through
        // next().
        routingContext.put(ATTR_X_OPENIG_USER, jwt);

        // Check for errors in the user inputs
        final Exception secretException = routingContext.get(SECRET_ERROR);
        final Exception keyStoreException = routingContext.get(KEYSTORE_ERROR);
        final Exception pemException = routingContext.get(PEM_ERROR);

        // Dispatch the error in proper div
        if (secretException != null) {
            // Only the first error found is shown, checked in the order secret, PEM, keystore.
            resource = displayError(resource, "EXCEPTION_SECRET", secretException);
        } else if (pemException != null) {
            resource = displayError(resource, "EXCEPTION_PEM", pemException);
        } else if (keyStoreException != null) {
            resource = displayError(resource, "EXCEPTION_KEYSTORE", keyStoreException);
        } else if ((routingContext.get(ATTR_SIGNING_HANDLER) != null) || (routingContext.get(DECRYPTION_KEY) != null)) {
            // Verification or decryption runs only when a signing handler or decryption key was
            // stored; with neither, the page shows the token with no status.
            try {
                SigningHandler signingHandler = routingContext.get(ATTR_SIGNING_HANDLER);
                Jwt givenJwt = new JwtReconstruction().reconstructJwt(jwt, Jwt.class);

                // Order matters: SignedThenEncryptedJwt is an EncryptedJwt, since
                // decryptAndRedirect accepts it as one. It must be tested first so that it keeps
                // its signed payload instead of being rewritten from claims only.
                if (givenJwt instanceof SignedJwt jws) {
                    // JWT is a signed JWT, update HTML template
                    String replacement = "<div id=\"jwt_status\" class=\"";
                    if (jws.verify(signingHandler)) {
                        replacement += "green\">>> SIGNATURE VERIFIED";
                    } else {
                        replacement += "red\">>> INVALID SIGNATURE";
                    }
                    replacement += "</div>";
                    resource = resource.replace("<div id=\"jwt_status\" class=\"hidden\">ERROR</div>", replacement);
                } else if (givenJwt instanceof SignedThenEncryptedJwt jwse) {
                    // JWT is a signed then encrypted JWT, decrypt it and redirect
                    decryptAndRedirect(routingContext, jwse);
                    // The redirect has already ended the response, so returning skips the template
                    // write below.
                    return;
                } else if (givenJwt instanceof EncryptedJwt jwe) {
                    // JWT is an encrypted JWT, decrypt it and redirect
                    decryptAndRedirect(routingContext, jwe);
                    return;
                } else {
                    routingContext.next();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to verify JWT signature", e);
                // The upper-cased, escaped message replaces every div whose hidden text is ERROR,
                // both the general one and jwt_status.
                resource = resource.replace("class=\"hidden\">ERROR</div>",
                        String.format("class=\"red\">>> %s</div>",
                                HttpUtils.escapeHtml(String.valueOf(e.getMessage()).toUpperCase())));
            }
        }
        // Every JWT_VALUE marker gets the escaped token, so a "<" in it shows as "&lt;".
        HttpUtils.writeSuccessResponse(routingContext.response(),
                resource.replace("JWT_VALUE", HttpUtils.escapeHtml(jwt)));
    }

    /**
     * Decrypts the JWT and redirects to the same page with the decrypted JWT as query parameter.
     * @param routingContext the routing context
     * @param givenJwt the JWT to decrypt
     */
    void decryptAndRedirect(RoutingContext routingContext, EncryptedJwt givenJwt) {
        final Key key = routingContext.get(DECRYPTION_KEY);
        String decryptedJwt = null;

        // The decrypted payload of a signed-then-encrypted token is itself a compact signed JWT,
        // passed on as UTF-8 text so the redirected page can verify it.
        if (givenJwt instanceof SignedThenEncryptedJwt) {
            // Retrieve the JWT signed from the encrypted jwt to deliver content to the next page
            decryptedJwt = new String(givenJwt.decryptRawPayload(key), StandardCharsets.UTF_8);
        } else if (givenJwt instanceof EncryptedJwt) {
            // Claims are decrypted in place, then wrapped in an unsigned (alg none) JWT so the
            // page can render them as a token.
            givenJwt.decrypt(key);
            // Create a NONE signed JWT to deliver content to the next page
            decryptedJwt = new JwtBuilderFactory().jwt()
                    .headers()
                    .alg(JwsAlgorithm.NONE)
                    .done()
                    .claims(givenJwt.getClaimsSet())
                    .build();
        }

        // redirect
        HttpServerRequest request = routingContext.request();
        // Rebuilds the current URL without its query and adds the decrypted token as the only jwt
        // parameter.
        String location = request.scheme() + "://" + request.host() + request.path() + "?jwt=" + decryptedJwt;
        new TemporaryRedirectHandler(location).handle(routingContext);
    }

    private String displayError(String resource, String selectedDiv, Exception exception) {
        // Replaces the hidden div named by selectedDiv, such as EXCEPTION_PEM, with the escaped
        // message; a null message prints as "null".
        return resource.replace("class=\"hidden\">" + selectedDiv.toUpperCase() + "</div>",
                String.format("class=\"red\">%s</div>", HttpUtils.escapeHtml(String.valueOf(exception.getMessage()))));
    }

    private static String retrieveJwtValue(RoutingContext routingContext) {
        HttpServerRequest request = routingContext.request();
        // The query parameter wins when both it and the header are present.
        if (request.params().get("jwt") != null) {
            return request.params().get("jwt");
        } else if (request.headers().get(ATTR_X_OPENIG_USER) != null) {
            // Several header values are joined with no separator, so "a.b" and ".c" give "a.b.c".
            return asString(request.headers().getAll(ATTR_X_OPENIG_USER));
        }
        return null;
    }

    private static String asString(Iterable<String> iterable) {
        StringBuilder sb = new StringBuilder();
        iterable.forEach(sb::append);
        return sb.toString();
    }
}

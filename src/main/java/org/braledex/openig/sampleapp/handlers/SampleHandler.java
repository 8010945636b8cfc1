/*
 * Serves a login-protected site from one handler, with the Vert.x session as the only state kept
 * between requests. A POST to /login checks the form against users read once from the classpath
 * and stores the username. /logout destroys the session, and every other path shows the home or
 * login page depending on whether a username is stored. Pages are classpath resources with their
 * placeholders filled from the current request.
 */
package org.braledex.openig.sampleapp.handlers;

import static java.util.logging.Logger.getLogger;
import static org.braledex.openig.sampleapp.Constants.SESSION_KEY_PASSWORD;
import static org.braledex.openig.sampleapp.Constants.SESSION_KEY_USERNAME;

import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.Session;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.braledex.util.Strings;

/**
 * Handler of the sample application that a user logs into: the login and home pages, login and logout.
 */
public class SampleHandler implements Handler<RoutingContext> {

    private static final Logger LOGGER = getLogger(SampleHandler.class.getName());

    /** The users that may log in, as username=password. */
    private static final Properties USERS = loadUsers();

    @Override
    public void handle(RoutingContext routingContext) {
        HttpServerRequest request = routingContext.request();
        Session session = routingContext.session();

        if (HttpMethod.POST.equals(request.method()) && "/login".equals(request.path())) {
            // Form attributes are decoded only when this is set before the body arrives, and they
            // are complete only once the end handler fires, so the login check waits for it.
            request.setExpectMultipart(true);
            request.endHandler(event -> login(routingContext, request.formAttributes()));
        } else if ("/logout".equals(request.path())) {
            session.destroy();
            writePage(routingContext, "/login.html");
        } else if (session.get(SESSION_KEY_USERNAME) != null) {
            writePage(routingContext, "/home.html");
        } else {
            writePage(routingContext, "/login.html");
        }
    }

    private void login(RoutingContext routingContext, MultiMap form) {
        String username = form.get("username");
        String password = form.get("password");
        // An unknown user gives a null property, so equals is false: nobody/builder is refused
        // like a wrong password or an empty field, and the session is left untouched.
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)
                || !password.equals(USERS.getProperty(username))) {
            new ForbiddenHandler().handle(routingContext);
            return;
        }
        routingContext.session().put(SESSION_KEY_USERNAME, username);
        routingContext.session().put(SESSION_KEY_PASSWORD, password);
        writePage(routingContext, "/home.html");
    }

    private static void writePage(RoutingContext routingContext, String page) {
        String resource = HttpUtils.replacePlaceHolders(HttpUtils.getResourceAsString(page), routingContext);
        HttpUtils.writeSuccessResponse(routingContext.response(), resource);
    }

    private static Properties loadUsers() {
        Properties users = new Properties();
        try (InputStream stream = SampleHandler.class.getResourceAsStream("/users.properties")) {
            users.load(stream);
        } catch (IOException | NullPointerException e) {
            LOGGER.log(Level.WARNING, "Unable to read the users from /users.properties", e);
        }
        return users;
    }
}

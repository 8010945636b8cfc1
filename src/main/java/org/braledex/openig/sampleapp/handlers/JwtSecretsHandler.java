/*
 * Collects the key material a JWT page needs from a submitted form and leaves it in the routing
 * context for the next handler. Once the body has fully arrived, it picks one source in a fixed
 * order: PEM file, then keystore, then shared secret. From that source it builds a verification
 * handler, a raw decryption key, or both. On success they are stored under signingHandler and
 * decryptionKey; on failure the exception goes under an error key named after the source. next()
 * is called in every case.
 */
package org.braledex.openig.sampleapp.handlers;

import static java.lang.String.format;
import static java.util.logging.Logger.getLogger;

import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.secrets.keys.VerificationKey;
import org.braledex.secrets.propertyresolver.PemPropertyFormat;
import org.braledex.util.Strings;
import org.braledex.util.encode.Base64;

/**
 * Handler that parses the JWT secrets from the HTTP request.
 */
public class JwtSecretsHandler implements Handler<RoutingContext> {

    private static final Logger LOGGER = getLogger(JwtSecretsHandler.class.getName());

    /**
     * These keys, and the error keys below, are the same strings DisplayJwtHandler reads.
     */
    private static final String ATTR_SIGNING_HANDLER = "signingHandler";
    private static final String DECRYPTION_KEY = "decryptionKey";

    private static final String KEYSTORE_ERROR = "keystoreError";
    private static final String PEM_ERROR = "pemError";
    private static final String SECRET_ERROR = "secretError";

    private static final String DECRYPT = "decrypt";
    private static final String VERIFY = "verify";

    @Override
    public void handle(RoutingContext routingContext) {
        HttpServerRequest request = routingContext.request();

        // Retrieve content from multi part form data.
        request.setExpectMultipart(true);
        // Form fields exist only after the whole body is read, so all work happens in this end
        // handler, registered after setExpectMultipart.
        request.endHandler(event -> {
            MultiMap formAttributes = request.formAttributes();

            // First retrieve the PEM File if available
            String pem = formAttributes.get("pem");
            // Then retrieve the shared secret if available
            String sharedSecret = formAttributes.get("secret");
            // Then retrieve the keystore path if available
            String keystore = formAttributes.get("keystore");
            // Then check if the command is for decryption (default is verification)
            boolean isDecryption = Boolean.parseBoolean(formAttributes.get("isDecryption"));

            // A missing isDecryption field parses as false, so verification is the default; the
            // PEM branch replaces this builder, and the other branches use it as created.
            SecretBuilder secretBuilder = new SecretBuilder();
            SigningHandler signingHandler = null;
            VerificationKey verificationKey = null;

            // A fresh SigningManager on a UTC clock is made for each request.
            SigningManager signingManager = new SigningManager(new SecretsProvider(Clock.systemUTC()));

            // A non-empty pem field wins even when a keystore or secret was also sent.
            if (!Strings.isNullOrEmpty(pem)) {
                // Only one of rawDecryptionKey and signingHandler is set in this branch; the other
                // is stored as null.
                Key rawDecryptionKey = null;
                // retrieve using the given fileName
                try (FileInputStream fis = new FileInputStream(insideWorkingDirectory(pem.trim()))) {
                    // The trimmed path is confined to the working directory before opening, and
                    // the whole file is read as UTF-8 PEM text.
                    String pemFile = new String(fis.readAllBytes(), StandardCharsets.UTF_8);
                    secretBuilder = new PemPropertyFormat().decode(pemFile);

                    if (isDecryption) {
                        // An expiry of Instant.MAX keeps the built secret from ever counting as
                        // expired.
                        DataDecryptionKey decryptionKey = secretBuilder.expiresAt(Instant.MAX)
                                .build(Purpose.DATA_DECRYPTION);
                        rawDecryptionKey = decryptionKey.export(KeyFormatRaw.INSTANCE);
                    } else {
                        verificationKey = secretBuilder.expiresAt(Instant.MAX)
                                .build(Purpose.VERIFY);
                        signingHandler = signingManager.newVerificationHandler(verificationKey);
                    }
                    setContext(routingContext, signingHandler, rawDecryptionKey);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, format("Unable to %s JWT with specified PEM file",
                            isDecryption ? DECRYPT : VERIFY), e);
                    // Any failure, from a missing file to unparsable PEM, goes under pemError, and
                    // the key entries are not written.
                    routingContext.put(PEM_ERROR, e);
                }
            } else if (!Strings.isNullOrEmpty(keystore)) {
                // A missing password, keystore password or alias becomes an empty value, not null.
                char[] keystorePassword = Objects.toString(formAttributes.get("keystorePassword"), "").trim()
                        .toCharArray();
                char[] password = Objects.toString(formAttributes.get("password"), "").trim().toCharArray();
                String alias = Objects.toString(formAttributes.get("alias"), "").trim();
                // retrieve using the given fileName
                try (FileInputStream fis = new FileInputStream(insideWorkingDirectory(keystore.trim()))) {
                    // The store type comes straight from the form; if getInstance or load fails,
                    // the exception lands under keystoreError.
                    KeyStore ks = KeyStore.getInstance(formAttributes.get("type"));
                    ks.load(fis, keystorePassword);
                    Key key = ks.getKey(alias, password);
                    if (key == null) {
                        throw new KeyStoreException("Cannot retrieve specified key");
                    }
                    // For a private key, verification uses the public key of the certificate under
                    // the same alias; a missing certificate throws NullPointerException, which is
                    // caught below.
                    if (key instanceof PrivateKey) {
                        // Asymmetric key
                        Certificate cert = ks.getCertificate(alias);
                        verificationKey = secretBuilder.expiresAt(Instant.MAX)
                                .publicKey(cert.getPublicKey())
                                .build(Purpose.VERIFY);
                    } else {
                        // Symmetric key
                        verificationKey = secretBuilder.expiresAt(Instant.MAX)
                                .secretKey(key)
                                .build(Purpose.VERIFY);
                    }
                    // isDecryption does not change what this branch builds: a verification handler
                    // is always created, and the raw keystore key is also stored as the decryption
                    // key.
                    signingHandler = signingManager.newVerificationHandler(verificationKey);
                    setContext(routingContext, signingHandler, key);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, format("Unable to %s JWT with specified key",
                            isDecryption ? DECRYPT : VERIFY), e);
                    routingContext.put(KEYSTORE_ERROR, e);
                }
            } else {
                // A missing isBase64Encoded field counts as false, so the secret's bytes are used
                // directly.
                Boolean isBase64Encoded = Boolean.valueOf(formAttributes.get("isBase64Encoded"));
                try {
                    if (isDecryption) {
                        // For decryption, the key algorithm comes from the enc field's encryption
                        // method, and the raw bytes are exported back as the stored key.
                        SecretKeySpec secretKeySpec =
                                new SecretKeySpec(isBase64Encoded
                                        ? Base64.decode(sharedSecret)
                                        : sharedSecret.getBytes(),
                                        EncryptionMethod.parseMethod(formAttributes.get("enc"))
                                                .getEncryptionAlgorithm());

                        DataDecryptionKey key = new SecretBuilder()
                                .expiresAt(Instant.MAX)
                                .secretKey(secretKeySpec)
                                .build(Purpose.DATA_DECRYPTION);
                        setContext(routingContext, null, key.export(KeyFormatRaw.INSTANCE));
                    } else {
                        // For verification, the key algorithm comes from the alg field. getBytes
                        // without a charset uses the platform default. A missing or empty secret
                        // throws inside the try and is stored under secretError.
                        SecretKeySpec secretKeySpec =
                                new SecretKeySpec(isBase64Encoded
                                        ? Base64.decode(sharedSecret)
                                        : sharedSecret.getBytes(),
                                        JwsAlgorithm.parseAlgorithm(formAttributes.get("alg")).getAlgorithm());
                        verificationKey = secretBuilder.expiresAt(Instant.MAX)
                                .secretKey(secretKeySpec)
                                .build(Purpose.VERIFY);
                        signingHandler = signingManager.newVerificationHandler(verificationKey);
                        // There is no decryption key on this path, so decryptionKey is written as
                        // null.
                        setContext(routingContext, signingHandler, null);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, format("Unable to %s JWT with specified shared secret",
                            isDecryption ? DECRYPT : VERIFY), e);
                    routingContext.put(SECRET_ERROR, e);
                }
            }
            // Reached after exactly one branch has run, whether it succeeded or failed.
            routingContext.next();
        });
    }

    /**
     * Resolves a path against the working directory, and refuses a file that lies outside it.
     */
    private static File insideWorkingDirectory(String path) throws IOException {
        // toRealPath resolves "..", and symbolic links, and throws for a file that does not exist.
        Path workingDirectory = Path.of("").toRealPath();
        Path file = workingDirectory.resolve(path).toRealPath();
        // Comparing real paths rejects a path such as "../key.pem", or an absolute path elsewhere,
        // because resolve returns an absolute argument unchanged.
        if (!file.startsWith(workingDirectory)) {
            throw new FileNotFoundException(path + " is outside the working directory");
        }
        return file.toFile();
    }

    private void setContext(RoutingContext routingContext, SigningHandler signingHandler, Object privateKey) {
        // Both keys are written on every call, null values included.
        routingContext.put(ATTR_SIGNING_HANDLER, signingHandler);
        routingContext.put(DECRYPTION_KEY, privateKey);
    }
}

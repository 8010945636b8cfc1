/*
 * Exercises the JWT page end to end: showing a token from the query or a header, and verifying
 * signatures with a shared secret, a PEM file or a PKCS12 keystore. It also checks the file error
 * messages and the decryption of JWEs, which the server answers with a 302 back to the page
 * carrying the decrypted token. One-time setup derives every key from the sample TLS key pair in
 * the source tree and writes the public PEM and the keystore under target, inside the working
 * directory. A copy placed under a JUnit temporary directory checks that files outside the working
 * directory are refused.
 */
package org.braledex.openig.sampleapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;

import java.io.OutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.propertyresolver.PemPropertyFormat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JwtPageTest extends ServerTestSupport {

    /**
     * 32 ASCII bytes, or 256 bits, the least that HS256 and the direct A128CBC-HS256 encryption
     * below accept as a key.
     */
    private static final String SECRET = "0123456789abcdef0123456789abcdef";
    private static final Path KEY_PEM = Path.of("src/main/resources/tls/sampleapp-key.pem").toAbsolutePath();
    private static final JWTClaimsSet CLAIMS = new JWTClaimsSet.Builder().subject("alice").claim("role", "tester").build();

    @TempDir
    static Path outside;
    private static Path dir;
    private static Path publicKeyPem;
    private static Path keystore;
    private static RSAPrivateKey privateKey;
    private static RSAPublicKey publicKey;

    @BeforeAll
    static void keys() throws Exception {
        // Created under target so its files lie inside the working directory, where the server
        // accepts them.
        dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "jwt");
        privateKey = (RSAPrivateKey) new PemPropertyFormat().decode(Files.readString(KEY_PEM))
                .build(Purpose.DATA_DECRYPTION).export(KeyFormatRaw.INSTANCE);
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(Files.newInputStream(Path.of("src/main/resources/tls/sampleapp-cert.pem")));
        publicKey = (RSAPublicKey) certificate.getPublicKey();
        // Written as a PEM of the X.509-encoded public key between PUBLIC KEY markers, with the
        // MIME encoder wrapping the Base64 into lines.
        publicKeyPem = Files.writeString(dir.resolve("public.pem"), "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(publicKey.getEncoded()) + "\n-----END PUBLIC KEY-----\n");
        // An empty PKCS12 store that receives the private key and certificate under alias sample,
        // with both the store and key passwords set to secret, matching what keystoreForm sends.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("sample", privateKey, "secret".toCharArray(), new Certificate[] { certificate });
        keystore = dir.resolve("keystore.p12");
        try (OutputStream out = Files.newOutputStream(keystore)) {
            store.store(out, "secret".toCharArray());
        }
    }

    @Test
    void showsTheTokenFromTheQueryOrTheHeader() throws Exception {
        String jwt = hs256(SECRET);
        assertTrue(send(request("/jwt?jwt=" + jwt)).body().contains("value=\"" + jwt + "\""));
        assertTrue(send(request("/jwt").header("x-openig-user", jwt)).body().contains("value=\"" + jwt + "\""));
        // With neither a query parameter nor a header, the page reports an empty token.
        assertTrue(send(request("/jwt")).body().contains("<div class=\"red\">The JWT cannot be null or empty</div>"));
        // %22%3Ci%3E decodes to "<i>, which must come back as entities inside the value attribute.
        assertTrue(send(request("/jwt?jwt=%22%3Ci%3E")).body().contains("value=\"&quot;&lt;i&gt;\""));
    }

    @Test
    void verifiesWithASharedSecret() throws Exception {
        String jwt = hs256(SECRET);
        assertTrue(post(jwt, Map.of("secret", SECRET, "alg", "HS256")).body().contains("SIGNATURE VERIFIED"));
        // Replacing each 0 changes the key, so the same token must fail.
        assertTrue(post(jwt, Map.of("secret", SECRET.replace('0', '9'), "alg", "HS256")).body()
                .contains("INVALID SIGNATURE"));
        // The same key sent Base64-encoded, flagged with isBase64Encoded, must verify as well.
        String base64 = Base64.getEncoder().encodeToString(SECRET.getBytes(StandardCharsets.UTF_8));
        assertTrue(post(jwt, Map.of("secret", base64, "isBase64Encoded", "true", "alg", "HS256")).body()
                .contains("SIGNATURE VERIFIED"));
        // An unsecured token, with alg none and no signature, must be reported invalid under an
        // HS256 check.
        String unsecured = new PlainJWT(CLAIMS).serialize();
        assertTrue(post(unsecured, Map.of("secret", SECRET, "alg", "HS256")).body().contains("INVALID SIGNATURE"));
    }

    @Test
    void verifiesWithAPemFileOrAKeystoreAndShowsTheirErrors() throws Exception {
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), CLAIMS);
        jwt.sign(new RSASSASigner(privateKey));
        String rs256 = jwt.serialize();

        // The public key PEM and the keystore entry must both check the RS256 signature; keystore
        // mode also sends the type, the alias and both passwords.
        assertTrue(post(rs256, Map.of("pem", publicKeyPem.toString())).body().contains("SIGNATURE VERIFIED"));
        assertTrue(post(rs256, keystoreForm("secret")).body().contains("SIGNATURE VERIFIED"));
        // A missing file and a file outside the working directory each show their message in the
        // pem_error area; a wrong keystore password shows one in keystore_error.
        assertTrue(post(rs256, Map.of("pem", dir.resolve("missing.pem").toString())).body()
                .contains("id=\"pem_error\" class=\"red\">"));
        Path outsidePem = Files.copy(publicKeyPem, outside.resolve("public.pem"));
        assertTrue(post(rs256, Map.of("pem", outsidePem.toString())).body()
                .contains("<div id=\"pem_error\" class=\"red\">" + outsidePem + " is outside the working directory"));
        assertTrue(post(rs256, keystoreForm("wrong")).body().contains("id=\"keystore_error\" class=\"red\">"));
    }

    @Test
    void decryptsAndRedirectsToTheDecryptedToken() throws Exception {
        // Direct encryption with SECRET as the content key; after decryption the redirect carries
        // an unsecured JWT with the same claims, which the page must then show.
        EncryptedJWT direct = new EncryptedJWT(new JWEHeader(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256), CLAIMS);
        direct.encrypt(new DirectEncrypter(SECRET.getBytes(StandardCharsets.UTF_8)));
        String location = redirect(post(direct.serialize(),
                Map.of("secret", SECRET, "enc", "A128CBC-HS256", "isDecryption", "true")));
        assertEquals(CLAIMS.toJSONObject(), PlainJWT.parse(location).getJWTClaimsSet().toJSONObject());
        assertTrue(send(request("/jwt?jwt=" + location)).body().contains("value=\"" + location + "\""));

        // A signed token nested in a JWE with content type JWT, decrypted with the private key
        // PEM; here the redirect must carry the inner token unchanged instead of a new unsecured
        // one.
        String inner = hs256(SECRET);
        JWEObject nested = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128GCM)
                .contentType("JWT").build(), new Payload(inner));
        nested.encrypt(new RSAEncrypter(publicKey));
        assertEquals(inner, redirect(post(nested.serialize(), Map.of("pem", KEY_PEM.toString(), "isDecryption", "true"))));

        // RSA-OAEP-256 with A256GCM, decrypted through the keystore entry, must give back the
        // claims as an unsecured JWT.
        EncryptedJWT oaep = new EncryptedJWT(new JWEHeader(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM), CLAIMS);
        oaep.encrypt(new RSAEncrypter(publicKey));
        Map<String, String> form = new HashMap<>(keystoreForm("secret"));
        form.put("isDecryption", "true");
        assertEquals(CLAIMS.toJSONObject(),
                PlainJWT.parse(redirect(post(oaep.serialize(), form))).getJWTClaimsSet().toJSONObject());
    }

    @Test
    void servesTheStylesheet() throws Exception {
        HttpResponse<String> response = send(request("/css/sampleapp.css"));
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains(".hidden"));
    }

    /**
     * Signs CLAIMS with HS256 under the given secret; MACSigner throws if the secret is shorter
     * than 256 bits.
     */
    private static String hs256(String secret) throws Exception {
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), CLAIMS);
        jwt.sign(new MACSigner(secret));
        return jwt.serialize();
    }

    /**
     * Form fields that select the sample entry in the setup keystore; the entry password stays
     * secret while the store password varies, so that a wrong one can be tested.
     */
    private static Map<String, String> keystoreForm(String keystorePassword) {
        return Map.of("keystore", keystore.toString(), "type", "PKCS12", "keystorePassword", keystorePassword,
                "password", "secret", "alias", "sample");
    }

    /** Checks the 302 to the JWT page and gives the token that it carries. */
    private static String redirect(HttpResponse<String> response) {
        // The body is passed as the failure message, so a page showing an error explains why the
        // redirect is missing.
        assertEquals(302, response.statusCode(), response.body());
        String location = response.headers().firstValue("Location").orElseThrow();
        // The location must be the absolute JWT page URL on the test HTTP port; the token after
        // jwt= is returned as is, without URL decoding.
        String prefix = "http://localhost:" + httpPort + "/jwt?jwt=";
        assertTrue(location.startsWith(prefix), location);
        return location.substring(prefix.length());
    }

    /**
     * Builds the multipart body by hand: each field becomes a part with a Content-Disposition name
     * and its value, followed by a closing boundary. The token travels in the query string, not in
     * the form, and no value may contain the boundary text.
     */
    private static HttpResponse<String> post(String jwt, Map<String, String> fields) throws Exception {
        String boundary = "jwt-test-boundary";
        StringBuilder body = new StringBuilder();
        fields.forEach((name, value) -> body.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
                .append(value).append("\r\n"));
        body.append("--").append(boundary).append("--\r\n");
        return send(request("/jwt?jwt=" + jwt)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }
}

/*
 * Stand-in for the maker's secrets library (org.braledex.secrets), which no registry serves.
 * Holds only the members that the sample application calls.
 */
package org.braledex.secrets.propertyresolver;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.braledex.secrets.SecretBuilder;

/**
 * Reads a key from a PEM document.
 */
public class PemPropertyFormat {

    private static final Pattern PEM_BLOCK =
            Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);
    private static final String[] KEY_ALGORITHMS = { "RSA", "EC" };

    /**
     * Decodes the first PEM block: a {@code CERTIFICATE} or {@code PUBLIC KEY} gives a key to verify with,
     * a PKCS#8 {@code PRIVATE KEY} one to decrypt with (RSA or EC).
     *
     * @param pem the PEM document
     * @return a builder holding the key
     * @throws GeneralSecurityException when the block holds no key that can be read
     * @throws IllegalArgumentException when the document holds no PEM block or one of another type
     */
    public SecretBuilder decode(String pem) throws GeneralSecurityException {
        Matcher matcher = PEM_BLOCK.matcher(pem);
        if (!matcher.find()) {
            throw new IllegalArgumentException("No PEM block found");
        }
        String type = matcher.group(1);
        byte[] der = Base64.getMimeDecoder().decode(matcher.group(2));
        SecretBuilder secretBuilder = new SecretBuilder();
        switch (type) {
            case "CERTIFICATE" -> secretBuilder.publicKey(CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der)).getPublicKey());
            case "PUBLIC KEY" -> secretBuilder.publicKey((PublicKey) readKey(der, true));
            case "PRIVATE KEY" -> secretBuilder.secretKey(readKey(der, false));
            default -> throw new IllegalArgumentException("Unsupported PEM type: " + type);
        }
        return secretBuilder;
    }

    private static Key readKey(byte[] der, boolean isPublic) throws GeneralSecurityException {
        for (String algorithm : KEY_ALGORITHMS) {
            KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
            try {
                return isPublic
                        ? keyFactory.generatePublic(new X509EncodedKeySpec(der))
                        : keyFactory.generatePrivate(new PKCS8EncodedKeySpec(der));
            } catch (InvalidKeySpecException e) {
                // try the next algorithm
            }
        }
        throw new InvalidKeySpecException("The PEM key is neither an RSA nor an EC key");
    }
}

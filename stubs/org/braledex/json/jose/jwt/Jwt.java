/*
 * Stand-in for the maker's JOSE library (org.braledex.json.jose), which no registry serves.
 * Holds only the members that the sample application calls and hands the work on to nimbus-jose-jwt.
 */
package org.braledex.json.jose.jwt;

/**
 * A reconstructed JSON Web Token: signed, unsecured or encrypted.
 */
public interface Jwt {
}

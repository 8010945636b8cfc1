/*
 * Stand-in for the maker's utility library (org.braledex.util), which no registry serves.
 */
package org.braledex.util.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member whose visibility is wider than its callers need, so that tests can reach it.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface VisibleForTesting {
}

/*
 * Wraps Objects.requireNonNull so a check can be written inline. It returns the argument
 * unchanged.
 */
package app.events;

import java.util.Objects;

/**
 * Argument checks.
 */
public abstract class Preconditions {

    /**
     * Returns {@code reference}, or throws NullPointerException if it is null.
     */
    public static <T> T checkNotNull(T reference) {
        return Objects.requireNonNull(reference);
    }
}

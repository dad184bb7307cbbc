/*
 * Immutable outcome of an operation: a success flag plus the message shown to the player, built
 * through the two factories.
 */
package dev.thunder.minecraftplugins.stormfactions;

public record StormFactionsResult(boolean success, String message) {
    public static StormFactionsResult success(String message) {
        return new StormFactionsResult(true, message);
    }

    public static StormFactionsResult failure(String message) {
        return new StormFactionsResult(false, message);
    }
}

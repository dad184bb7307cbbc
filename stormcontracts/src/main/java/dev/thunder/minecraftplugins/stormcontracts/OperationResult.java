package dev.thunder.minecraftplugins.stormcontracts;

/**
 * Outcome of a player action, with the text shown to the player.
 */
public record OperationResult(boolean success, String message) {
    public static OperationResult success(String message) {
        return new OperationResult(true, message);
    }

    public static OperationResult failure(String message) {
        return new OperationResult(false, message);
    }
}

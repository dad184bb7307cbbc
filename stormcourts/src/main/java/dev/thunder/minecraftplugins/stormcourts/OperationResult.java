package dev.thunder.minecraftplugins.stormcourts;

/** The outcome of a court action with the message shown to the sender. */
public record OperationResult(boolean success, String message) {
    public static OperationResult success(String message) {
        return new OperationResult(true, message);
    }

    public static OperationResult failure(String message) {
        return new OperationResult(false, message);
    }
}

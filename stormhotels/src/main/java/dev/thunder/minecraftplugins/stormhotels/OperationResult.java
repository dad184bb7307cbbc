package dev.thunder.minecraftplugins.stormhotels;

/**
 * Outcome of a hotel operation with the message shown to the player.
 */
public record OperationResult(boolean success, String message) {

	public static OperationResult success(final String message) {
		return new OperationResult(true, message);
	}

	public static OperationResult failure(final String message) {
		return new OperationResult(false, message);
	}

}

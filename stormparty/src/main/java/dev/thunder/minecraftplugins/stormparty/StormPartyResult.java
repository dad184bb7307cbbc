package dev.thunder.minecraftplugins.stormparty;

/**
 * The outcome of a party action plus the message shown to the player.
 */
public record StormPartyResult(boolean success, String message) {
    public static StormPartyResult success(String message) {
        return new StormPartyResult(true, message);
    }

    public static StormPartyResult failure(String message) {
        return new StormPartyResult(false, message);
    }
}

package dev.thunder.minecraftplugins.commandfoundry;

/**
 * The outcome of a command action; the message carries &amp; colour codes.
 */
record CommandResult(boolean success, String message) {
    static CommandResult ok(String message) {
        return new CommandResult(true, message);
    }

    static CommandResult fail(String message) {
        return new CommandResult(false, message);
    }
}

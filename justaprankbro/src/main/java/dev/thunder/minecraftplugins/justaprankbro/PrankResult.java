package dev.thunder.minecraftplugins.justaprankbro;

/**
 * Result of a prank operation.
 *
 * @param success whether the requested operation completed.
 * @param message message for the command sender.
 */
public record PrankResult(boolean success, String message) {
    /**
     * Creates a successful result.
     *
     * @param message successful outcome message
     * @return successful result
     */
    public static PrankResult success(String message) {
        // Neither factory checks the message; it is stored as given.
        return new PrankResult(true, message);
    }

    /**
     * Creates a failed result.
     *
     * @param message failure reason
     * @return failed result
     */
    public static PrankResult failure(String message) {
        return new PrankResult(false, message);
    }
}

/*
 * Outcome of a reconstruction request. The compact constructor replaces null text with empty
 * strings, trims it and stores an unmodifiable copy of issues, so accessors never return null.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.List;

public record BlockLedgerReconstructionResult(
        boolean success,
        String sessionId,
        String message,
        int eligibleEntries,
        int ineligibleEntries,
        List<String> issues
) {

    public BlockLedgerReconstructionResult {
        sessionId = sessionId == null ? "" : sessionId.trim();
        message = message == null ? "" : message.trim();
        issues = issues == null ? List.of() : List.copyOf(issues);
    }

    public static BlockLedgerReconstructionResult failure(String message, List<String> issues) {
        return new BlockLedgerReconstructionResult(false, "", message, 0, 0, issues);
    }
}

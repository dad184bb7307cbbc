/*
 * Maps a ledger operation name to a quest objective target, and only "create" yields one.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.util.Locale;
import java.util.Optional;

final class BlockLedgerQuestCreditRules {
    private BlockLedgerQuestCreditRules() {
    }

    static Optional<String> caseTarget(String operation) {
        if (operation == null || operation.isBlank()) {
            return Optional.empty();
        }
        // Trimming and root-locale lowercasing let " Create " and "CREATE" match too.
        String normalized = operation.trim().toLowerCase(Locale.ROOT);
        if ("create".equals(normalized)) {
            return Optional.of("case-create");
        }
        return Optional.empty();
    }
}

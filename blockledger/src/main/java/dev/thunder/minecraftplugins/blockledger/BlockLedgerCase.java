/*
 * Immutable investigation case whose compact constructor normalizes its input. A blank title
 * becomes "Untitled case", a blank creator name becomes "console" and null notes become empty. The
 * with-methods return copies with a new updated time, so withNotes(null, t) also yields empty
 * notes.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.Locale;
import java.util.UUID;

public record BlockLedgerCase(
        String id,
        String title,
        CaseStatus status,
        UUID creatorId,
        String creatorName,
        long createdAtMillis,
        long updatedAtMillis,
        String notes
) {
    public BlockLedgerCase {
        id = sanitizeId(id);
        title = title == null || title.isBlank() ? "Untitled case" : title.trim();
        creatorName = creatorName == null || creatorName.isBlank() ? "console" : creatorName.trim();
        notes = notes == null ? "" : notes;
    }

    public BlockLedgerCase withStatus(CaseStatus newStatus, long updatedMillis) {
        return new BlockLedgerCase(id, title, newStatus, creatorId, creatorName, createdAtMillis, updatedMillis, notes);
    }

    public BlockLedgerCase withNotes(String newNotes, long updatedMillis) {
        return new BlockLedgerCase(id, title, status, creatorId, creatorName, createdAtMillis, updatedMillis, newNotes);
    }

    /**
     * A blank id gets "case-" plus the current time in base 36. Any other id is trimmed and
     * lowercased, and each character outside a-z, 0-9, _ and - becomes a dash. For example, " My
     * Case#1 " becomes "my-case-1".
     */
    private static String sanitizeId(String rawId) {
        if (rawId == null || rawId.isBlank()) {
            return "case-" + Long.toUnsignedString(System.currentTimeMillis(), 36);
        }
        return rawId.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "-");
    }
}

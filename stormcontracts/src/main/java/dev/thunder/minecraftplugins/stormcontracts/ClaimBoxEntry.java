/*
 * Immutable claim-box entry: owner, entry type, source, item payload and creation time.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import java.util.UUID;

public record ClaimBoxEntry(UUID id, UUID ownerId, ClaimBoxEntryType type, String source, String itemPayload, long createdMillis) {
}

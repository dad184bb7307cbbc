/*
 * Immutable entry in a claim box owned by ownerId, holding an item payload, its source and its
 * creation time; null source or payload become empty strings.
 */
package dev.thunder.minecraftplugins.stormhotels;

import java.util.UUID;

public record ClaimBoxEntry(UUID id, UUID ownerId, ClaimBoxEntryType type, String source, String itemPayload,
		long createdMillis) {

	public ClaimBoxEntry {
		source = source == null ? "" : source;
		itemPayload = itemPayload == null ? "" : itemPayload;
	}

}

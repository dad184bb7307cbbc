/*
 * A saved home; key() joins the owner UUID and the lowercased name, so "Base" and "base" collide
 * for one owner.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import java.util.Locale;
import java.util.UUID;

public record HomeRecord(
        UUID ownerId,
        String name,
        StoredLocation location,
        long createdMillis,
        long updatedMillis
) {
    public String key() {
        return ownerId + ":" + name.toLowerCase(Locale.ROOT);
    }
}

/*
 * A named faction teleport point whose location can be moved, while its name, creator and creation
 * time stay fixed.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.Locale;
import java.util.UUID;

public final class FactionWarp {
    private final String name;
    private FactionLocation location;
    private final UUID creatorId;
    private final long createdMillis;

    public FactionWarp(String name, FactionLocation location, UUID creatorId, long createdMillis) {
        this.name = normalize(name);
        this.location = location;
        this.creatorId = creatorId;
        this.createdMillis = createdMillis;
    }

    public String name() { return name; }
    public FactionLocation location() { return location; }
    public void setLocation(FactionLocation location) { this.location = location; }
    public UUID creatorId() { return creatorId; }
    public long createdMillis() { return createdMillis; }

    /**
     * Trims and lowercases with the root locale, so " Base " and "base" give the same name; null
     * gives an empty string. Being public and static, it can normalize a lookup key the same way
     * the constructor normalizes the stored name.
     */
    public static String normalize(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }
}

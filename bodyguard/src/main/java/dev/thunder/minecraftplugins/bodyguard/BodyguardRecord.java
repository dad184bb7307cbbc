/*
 * Holds one guard's identity, owner, entity type, appearance and display type, all fixed at
 * construction, together with a name and mode that can change afterwards. The plugin persists
 * records as snapshots and exposes them through its API.
 */
package dev.thunder.minecraftplugins.bodyguard;

import java.util.UUID;

import org.bukkit.entity.EntityType;

/**
 * In-memory view of one spawned bodyguard.
 *
 * <p>Name and mode are mutable; the remaining fields are fixed at creation.</p>
 */
public final class BodyguardRecord {
    private final UUID entityId;
    private final UUID ownerId;
    private final String ownerName;
    private final EntityType type;
    private final BodyguardAppearance appearance;
    private final String displayType;
    private String name;
    private BodyguardMode mode;

    public BodyguardRecord(
            UUID entityId,
            UUID ownerId,
            String ownerName,
            EntityType type,
            BodyguardAppearance appearance,
            String displayType,
            String name,
            BodyguardMode mode
    ) {
        this.entityId = entityId;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.type = type;
        this.appearance = appearance;
        this.displayType = displayType;
        this.name = name;
        this.mode = mode;
    }

    public UUID entityId() {
        return entityId;
    }

    public String shortId() {
        // The first eight characters of the UUID string, which are always its first hex group: for
        // example, 123e4567-e89b-... gives "123e4567".
        return entityId.toString().substring(0, 8);
    }

    public UUID ownerId() {
        return ownerId;
    }

    public String ownerName() {
        return ownerName;
    }

    public EntityType type() {
        return type;
    }

    public BodyguardAppearance appearance() {
        return appearance;
    }

    public String displayType() {
        return displayType;
    }

    public String name() {
        return name;
    }

    public void setName(String name) {
        // A null or blank name, such as "   ", is ignored and the previous name is kept.
        if (name != null && !name.isBlank()) {
            this.name = name;
        }
    }

    public BodyguardMode mode() {
        return mode;
    }

    public void setMode(BodyguardMode mode) {
        // Unlike setName, any value is stored as given, including null.
        this.mode = mode;
    }
}

/*
 * Describes one block that an NPC temporarily placed: where it sits, the block data it replaced
 * and what it placed, why it was placed, and when it expires. The owner is a namespace string plus
 * a UUID key, and the ownership checks match on these. All fields are final except the cleanup
 * flag, which requestCleanup can only switch on.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.UUID;

final class TemporaryNpcBlockRecord {
    private final UUID id;
    private final String namespace;
    private final UUID key;
    private final NpcBlockPos position;
    private final String originalBlockData;
    private final String placedBlockData;
    private final TemporaryNpcBlockPurpose purpose;
    private final long expiresAtMillis;
    private boolean cleanupRequested;

    TemporaryNpcBlockRecord(UUID id, String namespace, UUID key, NpcBlockPos position, String originalBlockData,
            String placedBlockData, TemporaryNpcBlockPurpose purpose, long expiresAtMillis, boolean cleanupRequested) {
        this.id = id;
        // A null namespace is stored as an empty string, so the namespace.equals calls in the
        // ownership checks never run on null.
        this.namespace = namespace == null ? "" : namespace;
        this.key = key;
        this.position = position;
        this.originalBlockData = originalBlockData;
        this.placedBlockData = placedBlockData;
        this.purpose = purpose;
        this.expiresAtMillis = expiresAtMillis;
        this.cleanupRequested = cleanupRequested;
    }

    UUID id() {
        return id;
    }

    String namespace() {
        return namespace;
    }

    UUID key() {
        return key;
    }

    NpcBlockPos position() {
        return position;
    }

    String originalBlockData() {
        return originalBlockData;
    }

    String placedBlockData() {
        return placedBlockData;
    }

    TemporaryNpcBlockPurpose purpose() {
        return purpose;
    }

    long expiresAtMillis() {
        return expiresAtMillis;
    }

    boolean cleanupRequested() {
        return cleanupRequested;
    }

    /**
     * This is one-way: nothing here clears the flag once it is set.
     */
    void requestCleanup() {
        cleanupRequested = true;
    }

    boolean ownedBy(String ownerNamespace, UUID ownerKey) {
        return namespace.equals(ownerNamespace) && key.equals(ownerKey);
    }

    boolean ownedByNamespace(String ownerNamespace) {
        return namespace.equals(ownerNamespace);
    }

    /**
     * This is true only for bridge or drop-solid placements where water was replaced by a
     * non-water block. For example, an original of "minecraft:water[level=0]" with a placed value
     * of "minecraft:cobblestone" gives true. Any other purpose, or water placed over water, gives
     * false.
     */
    boolean waterReplacingSolid() {
        return (purpose == TemporaryNpcBlockPurpose.BRIDGE || purpose == TemporaryNpcBlockPurpose.DROP_SOLID)
                && originalBlockData.startsWith("minecraft:water") && !placedBlockData.startsWith("minecraft:water");
    }
}

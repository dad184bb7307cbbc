package dev.thunder.minecraftplugins.npcs;

import java.util.UUID;

/**
 * Holds an NPC's UUID, its server player and level objects, whether it counts as a world player,
 * and its world name; the four-argument form leaves the name empty.
 */
public record NmsNpcHandle(
        UUID uuid,
        Object serverPlayer,
        Object serverLevel,
        boolean countedAsWorldPlayer,
        String worldName
) {

    public NmsNpcHandle(UUID uuid, Object serverPlayer, Object serverLevel, boolean countedAsWorldPlayer) {
        this(uuid, serverPlayer, serverLevel, countedAsWorldPlayer, "");
    }
}

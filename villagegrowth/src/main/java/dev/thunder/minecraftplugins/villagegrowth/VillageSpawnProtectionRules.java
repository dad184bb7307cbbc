/*
 * Pure checks for the spawn, attack and removal listeners. Every rule requires the feature enabled
 * and the mob hostile; spawn and removal also require nearness to a protected village and a
 * natural spawn reason.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.Set;

/**
 * Which hostiles near protected villages are kept from spawning, attacking or staying. Only
 * naturally spawned mobs are touched; named or tagged mobs never are.
 */
final class VillageSpawnProtectionRules {
    /**
     * Spawn reasons are compared by enum name, so any reason not listed here, such as CUSTOM, is
     * never blocked or removed.
     */
    private static final Set<String> NATURAL_SPAWN_REASONS =
            Set.of("NATURAL", "JOCKEY", "MOUNT", "PATROL", "REINFORCEMENTS", "VILLAGE_INVASION");

    private VillageSpawnProtectionRules() {
    }

    static boolean blocksHostileSpawn(boolean enabled, boolean hostile, boolean nearProtected, String spawnReasonName) {
        return enabled && hostile && nearProtected && naturalSpawn(spawnReasonName);
    }

    static boolean blocksHostileVillagerAttack(boolean enabled, boolean hostile, boolean protectedVillager) {
        return enabled && hostile && protectedVillager;
    }

    /**
     * Leaves any mob with a custom name or scoreboard tags, so mobs set up by players or commands
     * stay.
     */
    static boolean removesExistingHostile(boolean enabled, boolean hostile, boolean nearProtected,
                                          boolean hasCustomName, boolean hasScoreboardTags, String spawnReasonName) {
        return enabled && hostile && nearProtected && !hasCustomName && !hasScoreboardTags
                && naturalSpawn(spawnReasonName);
    }

    /**
     * A null reason counts as not natural, so an unknown origin never triggers blocking or
     * removal.
     */
    private static boolean naturalSpawn(String spawnReasonName) {
        return spawnReasonName != null && NATURAL_SPAWN_REASONS.contains(spawnReasonName);
    }
}

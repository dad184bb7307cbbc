/*
 * Decides whether an entity counts as hostile: any Enemy instance qualifies, and the switch also
 * accepts a fixed list of entity types.
 */
package dev.thunder.minecraftplugins.npcs;

import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public final class HostileMobClassifier {
    public boolean isHostile(Entity entity) {
        EntityType type = entity.getType();
        return entity instanceof Enemy || switch (type) {
            case BLAZE, CAVE_SPIDER, CREEPER, DROWNED, ELDER_GUARDIAN, ENDERMITE, EVOKER, GHAST, GIANT, GUARDIAN,
                 HOGLIN, HUSK, MAGMA_CUBE, PHANTOM, PIGLIN_BRUTE, PILLAGER, RAVAGER, SHULKER, SILVERFISH, SKELETON,
                 SLIME, SPIDER, STRAY, VEX, VINDICATOR, WARDEN, WITCH, WITHER, WITHER_SKELETON, ZOGLIN, ZOMBIE,
                 ZOMBIE_VILLAGER, BREEZE, BOGGED, CREAKING -> true;
            // Every other type, such as passive animals, is treated as not hostile.
            default -> false;
        };
    }
}

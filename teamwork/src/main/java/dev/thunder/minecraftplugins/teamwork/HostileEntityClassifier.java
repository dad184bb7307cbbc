/*
 * Decides whether an entity counts as hostile. Players never do. Built-in and configured neutral
 * types all follow one setting, and any other type is hostile if the entity implements the Bukkit
 * Enemy interface or its type is configured as an extra hostile type.
 */
package dev.thunder.minecraftplugins.teamwork;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public final class HostileEntityClassifier {
    /**
     * Built-in neutral types, combined at check time with the configured neutral list.
     */
    private static final Set<EntityType> NEUTRAL_TYPES = EnumSet.of(
            EntityType.ENDERMAN,
            EntityType.PIGLIN,
            EntityType.ZOMBIFIED_PIGLIN,
            EntityType.BEE,
            EntityType.WOLF,
            EntityType.IRON_GOLEM
    );

    private HostileEntityClassifier() {
    }

    public static boolean isHostile(Entity entity, TeamworkSettings settings) {
        if (entity instanceof Player) {
            return false;
        }

        // The Enemy interface check is done here, so isHostileType can be tested with a plain
        // boolean instead of a live entity.
        return isHostileType(entity.getType(), entity instanceof Enemy, settings);
    }

    static boolean isHostileType(EntityType entityType, boolean apiEnemy, TeamworkSettings settings) {
        // Neutral membership is checked before Enemy, so a zombified piglin is hostile only when
        // neutral mobs are set to count as hostile.
        if (settings.neutralHostileEntityTypes().contains(entityType) || NEUTRAL_TYPES.contains(entityType)) {
            return settings.countNeutralMobsAsHostile();
        }
        return apiEnemy || settings.additionalHostileEntityTypes().contains(entityType);
    }
}

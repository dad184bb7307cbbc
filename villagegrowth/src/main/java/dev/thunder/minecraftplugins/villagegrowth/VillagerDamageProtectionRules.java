package dev.thunder.minecraftplugins.villagegrowth;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.event.entity.EntityDamageEvent.DamageCause;

/**
 * Which hits on a protected villager are cancelled and which causes call for a rescue.
 */
final class VillagerDamageProtectionRules {
    private static final Set<DamageCause> RESCUE_CAUSES = EnumSet.of(DamageCause.FALL, DamageCause.DROWNING,
            DamageCause.SUFFOCATION, DamageCause.FIRE, DamageCause.FIRE_TICK, DamageCause.LAVA, DamageCause.FREEZE,
            DamageCause.HOT_FLOOR, DamageCause.CAMPFIRE, DamageCause.CONTACT);
    private static final Set<DamageCause> HARMFUL_ENVIRONMENT = EnumSet.of(DamageCause.FALLING_BLOCK,
            DamageCause.BLOCK_EXPLOSION, DamageCause.ENTITY_EXPLOSION, DamageCause.LIGHTNING, DamageCause.CRAMMING,
            DamageCause.FLY_INTO_WALL);

    private VillagerDamageProtectionRules() {
    }

    // Player hits count unless the player may hurt villagers; other hits by non-hostile entities
    // only when they would kill.
    static boolean shouldCancel(boolean enabled, boolean adminBypass, boolean playerDamage, boolean hostileDamage,
                                DamageCause cause, double finalDamage, double health) {
        if (!enabled || finalDamage <= 0.0D) {
            return false;
        }
        if (playerDamage) {
            return !adminBypass;
        }
        if (hostileDamage || rescueCause(cause) || HARMFUL_ENVIRONMENT.contains(cause)) {
            return true;
        }
        return cause == DamageCause.ENTITY_ATTACK && finalDamage >= health;
    }

    static boolean rescueCause(DamageCause cause) {
        return cause != null && RESCUE_CAUSES.contains(cause);
    }
}

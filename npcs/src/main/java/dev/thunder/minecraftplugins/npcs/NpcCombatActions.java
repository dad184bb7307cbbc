package dev.thunder.minecraftplugins.npcs;

import org.bukkit.entity.LivingEntity;

/**
 * Swings the attacker's main hand and applies damage to the target.
 */
final class NpcCombatActions {
    private NpcCombatActions() {
    }

    /**
     * The damage names the attacker as its source.
     */
    static void swingAndDamage(LivingEntity attacker, LivingEntity target, double damage) {
        attacker.swingMainHand();
        target.damage(damage, attacker);
    }
}

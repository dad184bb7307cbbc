/*
 * Allows fallback strikes within the detection radius, kept between attackRange and three times
 * attackRange.
 */
package dev.thunder.minecraftplugins.npcs;

final class NpcCombatRules {
    private NpcCombatRules() {
    }

    static boolean fallbackStrikeAllowed(double distanceSquared, double attackRange, double detectionRadius) {
        double fallbackRange = Math.min(Math.max(attackRange, detectionRadius), attackRange * 3.0d);
        return distanceSquared <= fallbackRange * fallbackRange;
    }
}

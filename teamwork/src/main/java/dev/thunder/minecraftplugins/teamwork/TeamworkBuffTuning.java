/*
 * Carries the buff tuning. The calculator reads the damage-reduction switch, its per-teammate rate
 * and cap, and the haste switch, threshold, step and maximum amplifier. It also carries
 * per-damage-source reduction flags and flags for how haste interacts with external effects.
 */
package dev.thunder.minecraftplugins.teamwork;

/**
 * hasteTeammatesPerLevel is used as a divisor, and maxDamageReduction caps the per-teammate
 * product.
 */
public record TeamworkBuffTuning(
        boolean damageReductionEnabled,
        boolean damageReductionAppliesToPlayerDamage,
        boolean damageReductionAppliesToEnvironmental,
        boolean damageReductionAppliesToFall,
        boolean damageReductionAppliesToVoid,
        boolean damageReductionAppliesToExplosions,
        boolean damageReductionAppliesToHostileMelee,
        boolean damageReductionAppliesToHostileProjectiles,
        boolean damageReductionAppliesToMagic,
        boolean damageReductionAppliesToSonicBoom,
        double damageReductionPerTeammate,
        double maxDamageReduction,
        boolean hasteEnabled,
        int hasteMinimumTeammates,
        int hasteTeammatesPerLevel,
        int hasteMaxAmplifier,
        boolean hasteProtectExternalEffects,
        boolean hasteUpgradeExternalEffects
) {
}

/*
 * Pure distance rules for a bodyguard NPC: when to fight a threat, when to teleport back to its
 * owner, and how far to step while following. Callers pass squared distances, so no square roots
 * are taken.
 */
package dev.thunder.minecraftplugins.npcs;

final class BodyguardFollowRules {
    static final double DEFAULT_FOLLOW_STEP_BLOCKS = 0.65;

    private BodyguardFollowRules() {
    }

    static boolean shouldEngageThreat(
            double bodyguardOwnerDistanceSquared,
            double threatOwnerDistanceSquared,
            double followDistance,
            double attackRange
    ) {
        // Example: follow distance 3 and attack range 4 give a leash of max(6, 7) = 7 and a
        // protected radius of max(7, 8) = 8. These are compared as 49 and 64 against the squared
        // inputs.
        return bodyguardOwnerDistanceSquared <= square(ownerLeashDistance(followDistance, attackRange))
                || threatOwnerDistanceSquared <= square(protectedThreatDistance(followDistance, attackRange));
    }

    static boolean shouldTeleportToOwner(double bodyguardOwnerDistanceSquared, double teleportDistance) {
        return bodyguardOwnerDistanceSquared > square(Math.max(0.0, teleportDistance));
    }

    static double followStepBlocks(double configuredMovementStepBlocks, double configuredFollowStepBlocks) {
        return Math.max(configuredMovementStepBlocks, configuredFollowStepBlocks);
    }

    private static double ownerLeashDistance(double followDistance, double attackRange) {
        return Math.max(followDistance * 2.0, followDistance + attackRange);
    }

    private static double protectedThreatDistance(double followDistance, double attackRange) {
        return Math.max(followDistance + attackRange, attackRange * 2.0);
    }

    private static double square(double value) {
        return value * value;
    }
}

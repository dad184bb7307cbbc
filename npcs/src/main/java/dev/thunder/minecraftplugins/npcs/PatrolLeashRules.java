package dev.thunder.minecraftplugins.npcs;

/**
 * Radius patrols keep their NPC on a soft leash around the centre.
 */
final class PatrolLeashRules {
    private PatrolLeashRules() {
    }

    /**
     * Beyond the radius plus the reach margin. Example: radius 8 and reach 1.5 leash at 9.5 blocks.
     */
    static boolean outsideSoftLeash(double horizontalDistanceSqToCenter, double radius, double reachDistance) {
        double leash = Math.max(0.0D, radius) + Math.max(0.0D, reachDistance);
        return horizontalDistanceSqToCenter > leash * leash;
    }

    /**
     * A threat counts while it is within the radius plus the detection radius of the centre.
     */
    static boolean threatInsideLeash(double horizontalDistanceSqCenterToThreat, double radius, double detectionRadius) {
        double leash = Math.max(0.0D, radius) + Math.max(0.0D, detectionRadius);
        return horizontalDistanceSqCenterToThreat <= leash * leash;
    }
}

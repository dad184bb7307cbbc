package dev.thunder.minecraftplugins.villagegrowth;

/**
 * When a villager takes shelter from hostiles, when it is safe again, and when doors close.
 */
final class VillagerSafetyRules {
    private VillagerSafetyRules() {
    }

    static boolean shouldShelter(boolean enabled, boolean valid, boolean dead, boolean sleeping, boolean trading,
                                 boolean inVehicle, boolean leashed, boolean hostileNearby) {
        return enabled && valid && !dead && !sleeping && !trading && !inVehicle && !leashed && hostileNearby;
    }

    // A safeSince of 0 means the villager has not been safe yet.
    static boolean recovered(boolean hostileNearby, long nowMillis, long safeSinceMillis, long recoveryMillis) {
        return !hostileNearby && safeSinceMillis > 0L && nowMillis - safeSinceMillis >= recoveryMillis;
    }

    static boolean shelterTargetAllowed(boolean warehouseTarget, boolean warehouseAllowed, int dy, int maxDy) {
        return (!warehouseTarget || warehouseAllowed) && Math.abs(dy) <= maxDy;
    }

    static boolean shouldCloseDoor(boolean enabled, boolean owned, boolean open, boolean doorwayOccupied) {
        return enabled && owned && open && !doorwayOccupied;
    }

    static boolean hostileDanger(boolean hostile, boolean requireLineOfSight, boolean hasLineOfSight) {
        return hostile && (!requireLineOfSight || hasLineOfSight);
    }
}

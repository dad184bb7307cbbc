/*
 * Sets whether stuck movement may recover by teleporting straight to the target; it currently
 * never may.
 */
package dev.thunder.minecraftplugins.npcs;

final class NpcMovementRecoveryRules {
    private NpcMovementRecoveryRules() {
    }

    static boolean directTargetTeleportAllowedForStuckMovement() {
        return false;
    }
}

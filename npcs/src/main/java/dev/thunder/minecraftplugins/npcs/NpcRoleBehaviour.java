/*
 * Decides whether an NPC role patrols when idle; every listed role does.
 */
package dev.thunder.minecraftplugins.npcs;

final class NpcRoleBehaviour {
    private NpcRoleBehaviour() {
    }

    static boolean patrolsWhenIdle(NpcRole role) {
        return switch (role) {
            case NEUTRAL, TRADER, GUARD, BODYGUARD -> true;
        };
    }
}

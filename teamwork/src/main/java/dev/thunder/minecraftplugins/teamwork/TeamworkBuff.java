/*
 * Holds the buff computed for one teammate count.
 */
package dev.thunder.minecraftplugins.teamwork;

public record TeamworkBuff(
        int trustedTeammates,
        double damageReduction,
        int hasteAmplifier
) {
    /**
     * An amplifier of -1 means no haste; 0 is the lowest haste level.
     */
    public boolean hasHaste() {
        return hasteAmplifier >= 0;
    }
}

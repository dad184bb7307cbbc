// Stand-in of StormAntiCheat, another project's plug-in.
package dev.thunder.minecraftplugins.stormanticheat;

import java.util.UUID;

/** A cheating case against a player. */
public record CaseRecord(UUID id, UUID playerId, String playerName, double riskScore, Status status)
{
    public enum Status
    {
        OPEN,
        CONFIRMED,
        DISMISSED
    }
}

/*
 * Immutable holder that pairs a player with a scheduled BukkitTask, the block position they
 * started from, the destination and a reason string. Every field is set once in the constructor.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.scheduler.BukkitTask;

final class PendingTeleport {
    private final UUID playerId;
    private final StoredLocation originBlock;
    /**
     * A live Bukkit Location reference, kept as given rather than copied.
     */
    private final Location destination;
    private final String reason;
    private final BukkitTask task;

    PendingTeleport(UUID playerId, StoredLocation originBlock, Location destination, String reason, BukkitTask task) {
        this.playerId = playerId;
        this.originBlock = originBlock;
        this.destination = destination;
        this.reason = reason;
        this.task = task;
    }

    UUID playerId() {
        return playerId;
    }

    StoredLocation originBlock() {
        return originBlock;
    }

    Location destination() {
        return destination;
    }

    String reason() {
        return reason;
    }

    BukkitTask task() {
        return task;
    }
}

/*
 * Holds everything one running prank needs: fixed ids and names for the session, actor and victim,
 * a copied list of mob types and the return point. Room bounds and phase can be reassigned as the
 * prank moves on. Spawned entity ids and scheduler tasks collect in lists that start empty.
 * cancelTasks stops the pending tasks and forgets them.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.EntityType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Mutable runtime state for one active prank.
 *
 * <p>The session keeps the scheduler handles, spawned entity identities, temporary room bounds and
 * the current phase together.</p>
 */
final class PrankSession {
    private final UUID id;
    private final String prankId;
    private final UUID actorId;
    private final String actorName;
    private final UUID victimId;
    private final String victimName;
    private final List<EntityType> mobTypes;
    private final ReturnPoint returnPoint;
    private final long createdAtMillis;
    /**
     * Callers append to this list through spawnedEntityIds(); SceneSupport.tag adds every entity
     * it tags.
     */
    private final List<UUID> spawnedEntityIds = new ArrayList<>();
    /**
     * Filled through addTask, which SceneSupport.schedule calls, and emptied by cancelTasks.
     */
    private final List<BukkitTask> tasks = new ArrayList<>();

    /**
     * Can be null; the state store passes null when a saved session has no room section and skips
     * writing it when null.
     */
    private RoomBounds roomBounds;
    private PrankPhase phase;

    PrankSession(
        UUID id,
        String prankId,
        UUID actorId,
        String actorName,
        UUID victimId,
        String victimName,
        List<EntityType> mobTypes,
        ReturnPoint returnPoint,
        RoomBounds roomBounds,
        long createdAtMillis,
        PrankPhase phase
    ) {
        this.id = id;
        this.prankId = prankId;
        this.actorId = actorId;
        this.actorName = actorName;
        this.victimId = victimId;
        this.victimName = victimName;
        // Copied so later changes to the caller's list do not reach the session; List.copyOf also
        // rejects null elements and makes the list read-only.
        this.mobTypes = List.copyOf(mobTypes);
        this.returnPoint = returnPoint;
        this.roomBounds = roomBounds;
        this.createdAtMillis = createdAtMillis;
        this.phase = phase;
    }

    UUID id() {
        return id;
    }

    String prankId() {
        return prankId;
    }

    UUID actorId() {
        return actorId;
    }

    String actorName() {
        return actorName;
    }

    UUID victimId() {
        return victimId;
    }

    String victimName() {
        return victimName;
    }

    List<EntityType> mobTypes() {
        return mobTypes;
    }

    ReturnPoint returnPoint() {
        return returnPoint;
    }

    RoomBounds roomBounds() {
        return roomBounds;
    }

    void roomBounds(RoomBounds roomBounds) {
        this.roomBounds = roomBounds;
    }

    long createdAtMillis() {
        return createdAtMillis;
    }

    PrankPhase phase() {
        return phase;
    }

    void phase(PrankPhase phase) {
        this.phase = phase;
    }

    /**
     * Returns the live mutable list rather than a copy, so additions by callers become part of the
     * session.
     */
    List<UUID> spawnedEntityIds() {
        return spawnedEntityIds;
    }

    void addTask(BukkitTask task) {
        tasks.add(task);
    }

    /**
     * Already cancelled tasks are skipped, and the list is cleared afterwards, so a second call
     * does nothing and tasks added later are only stopped by another call.
     */
    void cancelTasks() {
        for (BukkitTask task : tasks) {
            if (!task.isCancelled()) {
                task.cancel();
            }
        }
        tasks.clear();
    }
}

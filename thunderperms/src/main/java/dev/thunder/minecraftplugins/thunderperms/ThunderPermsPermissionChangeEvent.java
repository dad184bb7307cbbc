/*
 * Carries one permission change to Bukkit listeners: the user UUID, group name, assignment and an
 * operation label, all fixed at construction. The static handler list is shared by every instance,
 * as Bukkit's event system expects one list per event class, reachable through getHandlers and the
 * static getHandlerList.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ThunderPermsPermissionChangeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID targetUserId;
    private final String targetGroup;
    private final PermissionAssignment assignment;
    private final String operation;

    public ThunderPermsPermissionChangeEvent(UUID targetUserId, String targetGroup, PermissionAssignment assignment,
                                             String operation) {
        this.targetUserId = targetUserId;
        // Null group and operation become empty strings, so those getters never return null; the
        // UUID and assignment are stored exactly as given.
        this.targetGroup = targetGroup == null ? "" : targetGroup;
        this.assignment = assignment;
        this.operation = operation == null ? "" : operation;
    }

    public UUID targetUserId() {
        return targetUserId;
    }

    public String targetGroup() {
        return targetGroup;
    }

    public PermissionAssignment assignment() {
        return assignment;
    }

    public String operation() {
        return operation;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

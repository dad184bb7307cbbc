/*
 * Announces the outcome of a data repair to Bukkit listeners by wrapping one RepairResult. The
 * static handler list is the per-class list that Bukkit's event system looks up through
 * getHandlerList.
 */
package dev.thunder.minecraftplugins.thunderperms;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ThunderPermsRepairEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final PermissionDataDiagnostics.RepairResult result;

    public ThunderPermsRepairEvent(PermissionDataDiagnostics.RepairResult result) {
        this.result = result;
    }

    public PermissionDataDiagnostics.RepairResult result() {
        return result;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

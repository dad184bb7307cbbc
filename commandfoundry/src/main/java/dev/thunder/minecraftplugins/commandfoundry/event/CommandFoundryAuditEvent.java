/*
 * Wraps one audit record in a Bukkit event so listeners can observe it; the class does not
 * implement Cancellable and has no setters.
 */
package dev.thunder.minecraftplugins.commandfoundry.event;

import dev.thunder.minecraftplugins.commandfoundry.AuditRecord;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class CommandFoundryAuditEvent extends Event {
    /**
     * Shared by every instance; Bukkit looks listeners up through the static getHandlerList, and
     * getHandlers returns this same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final AuditRecord auditRecord;

    public CommandFoundryAuditEvent(AuditRecord auditRecord) {
        this.auditRecord = auditRecord;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public AuditRecord auditRecord() {
        return auditRecord;
    }
}

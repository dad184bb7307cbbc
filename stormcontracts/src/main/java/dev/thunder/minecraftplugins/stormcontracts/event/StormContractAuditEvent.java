/*
 * Bukkit event carrying one ContractAuditRecord to listeners. It does not implement Cancellable,
 * so handlers can only observe it.
 */
package dev.thunder.minecraftplugins.stormcontracts.event;

import dev.thunder.minecraftplugins.stormcontracts.ContractAuditRecord;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormContractAuditEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final ContractAuditRecord audit;

    public StormContractAuditEvent(ContractAuditRecord audit) {
        this.audit = audit;
    }

    public ContractAuditRecord audit() {
        return audit;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks this static method up by reflection when listeners register, so it must stay
     * public and static and return the same list as getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

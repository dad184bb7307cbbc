/*
 * Immutable description of one announced protection or save, naming the protector, the attacker
 * and at least one victim.
 */
package dev.thunder.minecraftplugins.lifesaver;

import java.util.List;
import java.util.UUID;

public record ProtectionAnnouncement(
        AnnouncementKind kind,
        UUID protectorId,
        String protectorName,
        List<ProtectionVictim> victims,
        UUID attackerId,
        String attackerName,
        String attackerType
) {

    /**
     * Copies victims into an unmodifiable list, which throws on a null list or a null element, and
     * rejects an empty list so every announcement has a victim.
     */
    public ProtectionAnnouncement {
        victims = List.copyOf(victims);
        if (victims.isEmpty()) {
            throw new IllegalArgumentException("A protection announcement requires at least one victim.");
        }
    }

    /**
     * The derived id and name lists keep the victims' order.
     */
    public List<UUID> victimIds() {
        return victims.stream().map(ProtectionVictim::id).toList();
    }

    public List<String> victimNames() {
        return victims.stream().map(ProtectionVictim::name).toList();
    }
}

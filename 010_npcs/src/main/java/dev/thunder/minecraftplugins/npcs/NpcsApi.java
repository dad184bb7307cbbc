package dev.thunder.minecraftplugins.npcs;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Facade over NpcService. Linked NPCs are addressed by a namespace plus a key UUID; other lookups
 * use the NPC's own UUID.
 */
public final class NpcsApi {

    private final NpcService service;

    public NpcsApi(NpcService service) {
        this.service = service;
    }

    public boolean ensureLinkedFakePlayer(String namespace, UUID key, String name, Location location) {
        return service.ensureLinked(namespace, key, name, location);
    }

    public void moveLinked(String namespace, UUID key, Location location) {
        service.moveLinked(namespace, key, location);
    }

    public void removeLinked(String namespace, UUID key) {
        service.removeLinked(namespace, key);
    }

    public boolean nmsAvailable() {
        return service.nmsAvailable();
    }

    public Optional<NpcRecord> npc(UUID npcId) {
        return service.registry().record(npcId);
    }

    public Optional<NpcRecord> linkedNpc(String namespace, UUID key) {
        return service.registry().linked(namespace, key);
    }

    public List<NpcRecord> allNpcs() {
        // Returns an immutable copy, so later registry changes don't show in it.
        return List.copyOf(service.registry().all());
    }

    public List<NpcRecord> nearbyNpcs(Location center, double radius) {
        return service.registry().nearby(center, radius);
    }

    public String storageDescription() {
        return service.storageDescription();
    }

    public boolean storageHealthy() {
        return service.storageHealthy();
    }
}

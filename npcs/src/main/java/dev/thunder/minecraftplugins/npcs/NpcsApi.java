/*
 * Exposes NPC operations to callers by forwarding each call to one NpcService given at
 * construction, with no state of its own beyond that reference. Most methods pass their arguments
 * straight through. The linkedNpc, linkedNpcId and linkedFakePlayer lookups go to the service's
 * registry and wrap "not found" in an empty Optional. The temporary-block calls go to the tracker
 * returned by service.temporaryBlocks().
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Facade over NpcService. Linked NPCs are addressed by a namespace plus a key UUID; other lookups
 * use the NPC's own UUID.
 */
public final class NpcsApi {

    /**
     * Every method reads through this single reference, so whatever state changes a call causes
     * lives in the service, not here.
     */
    private final NpcService service;

    /**
     * The argument is stored without a null check, so a null service would only fail with a
     * NullPointerException on the first method call.
     */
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

    /**
     * Keyed by the NPC's own UUID, unlike linkedNpc, which resolves a namespace and key pair
     * through the registry.
     */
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

    public Optional<Player> fakePlayer(UUID npcId) {
        return service.fakePlayer(npcId);
    }

    public Optional<Player> fakePlayerHandle(UUID npcOrPlayerId) {
        return service.fakePlayerHandle(npcOrPlayerId);
    }

    /**
     * Resolution takes two steps: the namespace and key give a registry record, and that record's
     * uuid gives the fake player. The result is empty if either step finds nothing, because
     * flatMap on an empty Optional never runs the lambda.
     */
    public Optional<Player> linkedFakePlayer(String namespace, UUID key) {
        return service.registry().linked(namespace, key).flatMap(record -> service.fakePlayer(record.uuid()));
    }

    /**
     * Runs the same registry lookup as linkedNpc but keeps only the record's uuid. An unknown pair
     * yields an empty Optional rather than null.
     */
    public Optional<UUID> linkedNpcId(String namespace, UUID key) {
        return service.registry().linked(namespace, key).map(NpcRecord::uuid);
    }

    /**
     * stepBlocks and stopDistance reach the service unchecked, so any range rules for them are
     * enforced there or not at all.
     */
    public boolean stepLinkedToward(String namespace, UUID key, Location target, double stepBlocks, double stopDistance) {
        return service.stepLinkedToward(namespace, key, target, stepBlocks, stopDistance);
    }

    public boolean faceLinkedToward(String namespace, UUID key, Location target) {
        return service.faceLinkedToward(namespace, key, target);
    }

    /**
     * Takes only a namespace, so it affects every key under it at once. The int is whatever the
     * service reports.
     */
    public int removeLinkedNamespace(String namespace) {
        return service.removeLinkedNamespace(namespace);
    }

    public boolean setLinkedRole(String namespace, UUID key, NpcRole role) {
        return service.setLinkedRole(namespace, key, role);
    }

    public boolean setLinkedProtection(String namespace, UUID key, boolean protectedFromDamage, long respawnDelayTicks) {
        return service.setLinkedProtection(namespace, key, protectedFromDamage, respawnDelayTicks);
    }

    public boolean setLinkedVulnerable(String namespace, UUID key, boolean vulnerable) {
        return service.setLinkedVulnerable(namespace, key, vulnerable);
    }

    public boolean setLinkedEquipment(String namespace, UUID key, Map<EquipmentSlot, ItemStack> equipment) {
        return service.setLinkedEquipment(namespace, key, equipment);
    }

    public boolean setLinkedGlowing(String namespace, UUID key, boolean glowing) {
        return service.setLinkedGlowing(namespace, key, glowing);
    }

    public boolean setLinkedPatrolRadius(String namespace, UUID key, Location center, double radius) {
        return service.setLinkedPatrolRadius(namespace, key, center, radius);
    }

    public boolean setLinkedTraderOffers(String namespace, UUID key, List<TraderOffer> offers) {
        return service.setLinkedTraderOffers(namespace, key, offers);
    }

    public boolean clearLinkedThreatTarget(String namespace, UUID key) {
        return service.clearLinkedThreatTarget(namespace, key);
    }

    /**
     * Goes to the temporary-block tracker rather than the service itself, and returns the count
     * from requestCleanup unchanged.
     */
    public int removeTemporaryBlocks(String namespace, UUID key) {
        return service.temporaryBlocks().requestCleanup(namespace, key);
    }

    /**
     * Returns nothing, so callers cannot tell from this call whether the attack took place.
     */
    public void attackFakePlayer(UUID npcId, LivingEntity target, double damage) {
        service.attack(npcId, target, damage);
    }

    /**
     * Queries the same tracker that removeTemporaryBlocks asks to clean up.
     */
    public boolean isTemporaryNpcBlock(Location location) {
        return service.temporaryBlocks().isTemporaryBlock(location);
    }
}

/*
 * Holds the mutable state of one NPC: fixed identity and link fields, a location, role, patrol
 * state, trader offers, per-slot equipment, owner, a time-limited threat target, attack and
 * respawn timing, behavior flags and optional stat overrides. Getters hand out copies of the
 * location, offer list and equipment items, so callers cannot change stored state through them.
 * Each optional stat uses a sentinel (NaN or -1) for "unset", and its setter turns any invalid
 * input into that sentinel. The Override getters and fallback variants therefore see either a
 * usable value or nothing. copyAsStandalone builds an unlinked duplicate that carries over
 * settings but not runtime threat, attack or respawn timing.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class NpcRecord {
    private final UUID uuid;
    private final String name;
    private final String profileName;
    private final boolean linked;
    private final String linkNamespace;
    private final UUID linkKey;
    /**
     * Cloned on the way in and out because Location is mutable; changing a returned copy leaves
     * the record's position untouched.
     */
    private Location location;
    private NpcRole role = NpcRole.NEUTRAL;
    private PatrolState patrolState = PatrolState.none();
    private final List<TraderOffer> traderOffers = new ArrayList<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private UUID ownerUuid;
    private String ownerName;
    private UUID runtimeThreatTargetUuid;
    private long runtimeThreatTargetExpiresMillis;
    private long nextAttackAtMillis;
    private boolean respawning;
    private long respawnAtMillis;
    private boolean managedBehavior;
    private boolean protectedFromDamage;
    private boolean vulnerableToDamage;
    /**
     * -1 marks no custom delay; the setter folds every negative input to -1.
     */
    private long respawnDelayTicks = -1L;
    private boolean glowing;
    /**
     * NaN marks no override; the setter stores only finite positive values.
     */
    private double movementStepBlocks = Double.NaN;
    /**
     * NaN marks no override; unlike movement step, zero is a valid stored value here.
     */
    private double attackDamage = Double.NaN;
    private long attackCooldownTicks = -1L;

    public NpcRecord(UUID uuid, String name, String profileName, boolean linked, String linkNamespace, UUID linkKey, Location location) {
        this.uuid = uuid;
        this.name = name;
        this.profileName = profileName;
        this.linked = linked;
        this.linkNamespace = linkNamespace;
        this.linkKey = linkKey;
        this.location = location.clone();
    }

    public UUID uuid() { return uuid; }
    /**
     * The first eight characters of the hyphenated UUID string, which is its first hex group.
     */
    public String shortId() { return uuid.toString().substring(0, 8); }
    public String name() { return name; }
    public String profileName() { return profileName; }
    public boolean linked() { return linked; }
    public Optional<String> linkNamespace() { return Optional.ofNullable(linkNamespace); }
    public Optional<UUID> linkKey() { return Optional.ofNullable(linkKey); }
    public Location location() { return location.clone(); }
    public void setLocation(Location location) { this.location = location.clone(); }

    public NpcRole role() { return role; }
    public void setRole(NpcRole role) { this.role = role == null ? NpcRole.NEUTRAL : role; }

    public PatrolState patrolState() { return patrolState; }
    public void setPatrolState(PatrolState patrolState) { this.patrolState = patrolState == null ? PatrolState.none() : patrolState; }

    public List<TraderOffer> traderOffers() { return List.copyOf(traderOffers); }
    public void addTraderOffer(TraderOffer offer) { traderOffers.add(offer); }
    /**
     * Out-of-range indexes return false instead of throwing; removing shifts every later offer
     * down by one index.
     */
    public boolean removeTraderOffer(int index) {
        if (index < 0 || index >= traderOffers.size()) return false;
        traderOffers.remove(index);
        return true;
    }
    public void clearTraderOffers() { traderOffers.clear(); }

    /**
     * Each item is cloned into a temporary map and then frozen with Map.copyOf, whose iteration
     * order is not guaranteed to follow slot order.
     */
    public Map<EquipmentSlot, ItemStack> equipment() {
        EnumMap<EquipmentSlot, ItemStack> copy = new EnumMap<>(EquipmentSlot.class);
        equipment.forEach((slot, item) -> copy.put(slot, item.clone()));
        return Map.copyOf(copy);
    }

    public Optional<ItemStack> equipment(EquipmentSlot slot) {
        ItemStack item = equipment.get(slot);
        return item == null ? Optional.empty() : Optional.of(item.clone());
    }

    /**
     * A null or empty item clears the slot, and a null slot does nothing. Stored items are clones
     * forced to amount 1, so a stack of 16 is kept as a single item.
     */
    public void setEquipment(EquipmentSlot slot, ItemStack item) {
        if (slot == null || item == null || item.isEmpty()) {
            if (slot != null) equipment.remove(slot);
            return;
        }
        ItemStack single = item.clone();
        single.setAmount(1);
        equipment.put(slot, single);
    }

    public void clearEquipment(EquipmentSlot slot) {
        if (slot != null) equipment.remove(slot);
    }

    public Optional<UUID> ownerUuid() { return Optional.ofNullable(ownerUuid); }
    public Optional<String> ownerName() { return Optional.ofNullable(ownerName); }
    /**
     * Neither value is checked; either may be null, and the two getters report them independently.
     */
    public void setOwner(UUID ownerUuid, String ownerName) {
        this.ownerUuid = ownerUuid;
        this.ownerName = ownerName;
    }
    public void clearOwner() {
        this.ownerUuid = null;
        this.ownerName = null;
    }

    /**
     * An expiry of 0 means the target never expires. The check is strict, so the target is still
     * returned when nowMillis equals the expiry. Once expired, the target is cleared, so this
     * getter changes state.
     */
    public Optional<UUID> runtimeThreatTarget(long nowMillis) {
        if (runtimeThreatTargetUuid == null) return Optional.empty();
        if (runtimeThreatTargetExpiresMillis > 0L && nowMillis > runtimeThreatTargetExpiresMillis) {
            clearRuntimeThreatTarget();
            return Optional.empty();
        }
        return Optional.of(runtimeThreatTargetUuid);
    }
    public void setRuntimeThreatTarget(UUID targetUuid, long expiresMillis) {
        this.runtimeThreatTargetUuid = targetUuid;
        // Negative expiries clamp to 0, which means no expiry; for example, -5 stores 0 and the
        // target stays until cleared.
        this.runtimeThreatTargetExpiresMillis = Math.max(0L, expiresMillis);
    }
    public void clearRuntimeThreatTarget() {
        this.runtimeThreatTargetUuid = null;
        this.runtimeThreatTargetExpiresMillis = 0L;
    }

    public long nextAttackAtMillis() { return nextAttackAtMillis; }
    public void setNextAttackAtMillis(long nextAttackAtMillis) { this.nextAttackAtMillis = nextAttackAtMillis; }

    public boolean respawning() { return respawning; }
    public long respawnAtMillis() { return respawnAtMillis; }
    /**
     * The time is stored as given; clearRespawning resets both the flag and the time together.
     */
    public void markRespawning(long respawnAtMillis) {
        this.respawning = true;
        this.respawnAtMillis = respawnAtMillis;
    }
    public void clearRespawning() {
        this.respawning = false;
        this.respawnAtMillis = 0L;
    }

    public boolean managedBehavior() { return managedBehavior; }
    public void setManagedBehavior(boolean managedBehavior) { this.managedBehavior = managedBehavior; }

    public boolean protectedFromDamage() { return protectedFromDamage; }
    public void setProtectedFromDamage(boolean protectedFromDamage) { this.protectedFromDamage = protectedFromDamage; }

    public boolean vulnerableToDamage() { return vulnerableToDamage; }
    public void setVulnerableToDamage(boolean vulnerableToDamage) { this.vulnerableToDamage = vulnerableToDamage; }

    public long respawnDelayTicks() { return respawnDelayTicks; }
    public void setRespawnDelayTicks(long respawnDelayTicks) { this.respawnDelayTicks = respawnDelayTicks < 0L ? -1L : respawnDelayTicks; }

    public boolean glowing() { return glowing; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }

    public OptionalDouble movementStepBlocksOverride() {
        // Zero, negative, infinite and NaN values all read as no override.
        return Double.isFinite(movementStepBlocks) && movementStepBlocks > 0.0D
                ? OptionalDouble.of(movementStepBlocks)
                : OptionalDouble.empty();
    }

    public double movementStepBlocks(double fallback) {
        return movementStepBlocksOverride().orElse(fallback);
    }

    public void setMovementStepBlocks(double movementStepBlocks) {
        this.movementStepBlocks = Double.isFinite(movementStepBlocks) && movementStepBlocks > 0.0D
                ? movementStepBlocks
                : Double.NaN;
    }

    public void clearMovementStepBlocks() { this.movementStepBlocks = Double.NaN; }

    public OptionalDouble attackDamageOverride() {
        return Double.isFinite(attackDamage) && attackDamage >= 0.0D
                ? OptionalDouble.of(attackDamage)
                : OptionalDouble.empty();
    }

    public double attackDamage(double fallback) {
        return attackDamageOverride().orElse(fallback);
    }

    public void setAttackDamage(double attackDamage) {
        this.attackDamage = Double.isFinite(attackDamage) && attackDamage >= 0.0D ? attackDamage : Double.NaN;
    }

    public void clearAttackDamage() { this.attackDamage = Double.NaN; }

    public Optional<Long> attackCooldownTicksOverride() {
        // Only positive tick counts count as an override; 0 and -1 both read as unset.
        return attackCooldownTicks > 0L ? Optional.of(attackCooldownTicks) : Optional.empty();
    }

    public long attackCooldownTicks(long fallback) {
        return attackCooldownTicksOverride().orElse(fallback);
    }

    /**
     * Converts ticks at 50 ms each (20 ticks per second): an override of 10 ticks gives 500 ms.
     * The fallback is already in milliseconds and is returned unconverted.
     */
    public long attackCooldownMillis(long fallbackMillis) {
        return attackCooldownTicksOverride()
                .map(ticks -> ticks * 50L)
                .orElse(fallbackMillis);
    }

    public void setAttackCooldownTicks(long attackCooldownTicks) {
        this.attackCooldownTicks = attackCooldownTicks > 0L ? attackCooldownTicks : -1L;
    }

    public void clearAttackCooldownTicks() { this.attackCooldownTicks = -1L; }

    public void clearStatOverrides() {
        clearMovementStepBlocks();
        clearAttackDamage();
        clearAttackCooldownTicks();
    }

    /**
     * The copy is always unlinked with no namespace or key. Patrol state goes through copy(),
     * trader offers are shared by reference, and equipment passes through setEquipment, which
     * clones each item again. Threat target, next attack time and respawn state are left at their
     * defaults.
     */
    public NpcRecord copyAsStandalone(UUID newUuid, String newName, String newProfileName, Location newLocation) {
        NpcRecord copy = new NpcRecord(newUuid, newName, newProfileName, false, null, null, newLocation);
        copy.setRole(role);
        copy.setPatrolState(patrolState.copy());
        copy.setManagedBehavior(managedBehavior);
        copy.setProtectedFromDamage(protectedFromDamage);
        copy.setVulnerableToDamage(vulnerableToDamage);
        copy.setRespawnDelayTicks(respawnDelayTicks);
        copy.setGlowing(glowing);
        // Only valid overrides are copied; otherwise the copy keeps its own unset sentinels, which
        // have the same meaning.
        movementStepBlocksOverride().ifPresent(copy::setMovementStepBlocks);
        attackDamageOverride().ifPresent(copy::setAttackDamage);
        attackCooldownTicksOverride().ifPresent(copy::setAttackCooldownTicks);
        // The owner is copied only when a UUID is present, with a missing name becoming an empty
        // string; a name without a UUID is dropped.
        ownerUuid().ifPresent(owner -> copy.setOwner(owner, ownerName().orElse("")));
        for (TraderOffer offer : traderOffers) copy.addTraderOffer(offer);
        equipment.forEach(copy::setEquipment);
        return copy;
    }
}

/*
 * Keeps an in-memory index of bodyguard mobs, keyed by entity id and grouped by owner id, and
 * mirrors each record into the mob's persistent data container so it can be rebuilt later.
 * register writes those tags and then indexes the record. readRecord turns tags back into a
 * record, which restoreFromLoadedWorlds and the entity-based lookup use to refill the maps. Update
 * methods change the record and, when the mob is loaded and valid, its stored tags. Removal
 * methods keep both maps in step and drop an owner's list once it empties.
 */
package dev.thunder.minecraftplugins.bodyguard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class BodyguardRegistry {
    private final BodyguardKeys keys;
    private final Map<UUID, BodyguardRecord> byEntityId = new HashMap<>();
    /**
     * Per-owner entity ids, kept in step with byEntityId by register and remove; an owner key
     * exists only while its list is non-empty.
     */
    private final Map<UUID, List<UUID>> byOwnerId = new HashMap<>();

    public BodyguardRegistry(BodyguardKeys keys) {
        this.keys = keys;
    }

    public void register(Mob bodyguard, BodyguardRecord record) {
        tag(bodyguard, record);
        // Clearing any earlier entry first means a re-registered id that changed owner leaves the
        // old owner's list, and the fresh record replaces the old one.
        remove(record.entityId());
        byEntityId.put(record.entityId(), record);
        List<UUID> ownerRecords = byOwnerId.computeIfAbsent(record.ownerId(), ignored -> new ArrayList<>());
        if (!ownerRecords.contains(record.entityId())) {
            ownerRecords.add(record.entityId());
        }
    }

    /**
     * Only entities the loaded worlds currently report are scanned, and only mobs carrying the
     * four required tags count. Each one is re-registered, which rewrites its tags, and the number
     * registered is returned.
     */
    public int restoreFromLoadedWorlds() {
        int restored = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Mob mob) {
                    Optional<BodyguardRecord> record = readRecord(mob);
                    if (record.isPresent()) {
                        register(mob, record.orElseThrow());
                        restored++;
                    }
                }
            }
        }
        return restored;
    }

    public Optional<BodyguardRecord> record(UUID entityId) {
        return Optional.ofNullable(byEntityId.get(entityId));
    }

    public Optional<BodyguardRecord> record(Entity entity) {
        Optional<BodyguardRecord> existingRecord = record(entity.getUniqueId());
        // Non-mob entities get only the cached lookup; a mob missing from the index is read from
        // its tags and registered on the fly.
        if (existingRecord.isPresent() || !(entity instanceof Mob mob)) {
            return existingRecord;
        }

        Optional<BodyguardRecord> restoredRecord = readRecord(entity);
        restoredRecord.ifPresent(record -> register(mob, record));
        return restoredRecord;
    }

    public Optional<Mob> mob(UUID entityId) {
        Entity entity = Bukkit.getEntity(entityId);
        // Empty when the entity is unknown, is not a mob, or is no longer valid.
        return entity instanceof Mob mob && mob.isValid() ? Optional.of(mob) : Optional.empty();
    }

    /**
     * Ids whose mob is not currently loaded and valid are skipped but stay in the maps until
     * pruneInvalid or a remove.
     */
    public List<BodyguardRecord> ownedBy(UUID ownerId) {
        List<UUID> entityIds = byOwnerId.getOrDefault(ownerId, List.of());
        List<BodyguardRecord> records = new ArrayList<>();
        for (UUID entityId : entityIds) {
            BodyguardRecord record = byEntityId.get(entityId);
            if (record != null && mob(entityId).isPresent()) {
                records.add(record);
            }
        }
        return Collections.unmodifiableList(records);
    }

    /**
     * Blank or null selectors match nothing. For example, "  Rex " becomes "rex" and matches a
     * guard named "REX". Several guards can match one selector; they are ordered by name ignoring
     * case, then by entity id text.
     */
    public List<BodyguardRecord> matchesOwned(UUID ownerId, String selector) {
        if (selector == null || selector.isBlank()) {
            return List.of();
        }
        String normalized = selector.trim().toLowerCase(Locale.ROOT);
        return ownedBy(ownerId).stream()
                .filter(record -> matches(record, normalized))
                .sorted(Comparator.comparing(BodyguardRecord::name, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(record -> record.entityId().toString()))
                .toList();
    }

    public Collection<BodyguardRecord> allRecords() {
        return List.copyOf(byEntityId.values());
    }

    /**
     * Falls back to the tags without registering the entity, so a tagged but unindexed mob still
     * counts.
     */
    public boolean isBodyguard(Entity entity) {
        return byEntityId.containsKey(entity.getUniqueId()) || readRecord(entity).isPresent();
    }

    public Optional<BodyguardRecord> readRecord(Entity entity) {
        PersistentDataContainer container = entity.getPersistentDataContainer();
        String ownerIdText = container.get(keys.ownerId(), PersistentDataType.STRING);
        String ownerName = container.get(keys.ownerName(), PersistentDataType.STRING);
        String guardName = container.get(keys.guardName(), PersistentDataType.STRING);
        String modeText = container.get(keys.mode(), PersistentDataType.STRING);
        String appearanceText = container.get(keys.appearance(), PersistentDataType.STRING);
        String displayType = container.get(keys.displayType(), PersistentDataType.STRING);
        // Appearance and display type may be absent; a missing owner id, owner name, guard name or
        // mode means the entity is not a bodyguard.
        if (ownerIdText == null || ownerName == null || guardName == null || modeText == null) {
            return Optional.empty();
        }

        // A malformed owner id makes UUID.fromString throw IllegalArgumentException, which yields
        // empty here. An unparseable mode falls back to DEFENSIVE, and a blank display type
        // becomes the lowercased entity type, e.g. ZOMBIE gives "zombie".
        try {
            return Optional.of(new BodyguardRecord(
                    entity.getUniqueId(),
                    UUID.fromString(ownerIdText),
                    ownerName,
                    entity.getType(),
                    BodyguardAppearance.parse(appearanceText),
                    displayType == null || displayType.isBlank()
                            ? entity.getType().name().toLowerCase(Locale.ROOT)
                            : displayType,
                    guardName,
                    BodyguardMode.parse(modeText).orElse(BodyguardMode.DEFENSIVE)
            ));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * When the mob is not loaded, only the in-memory record changes and its stored mode tag keeps
     * the old value.
     */
    public void updateMode(BodyguardRecord record, BodyguardMode mode) {
        record.setMode(mode);
        mob(record.entityId()).ifPresent(mob -> mob.getPersistentDataContainer()
                .set(keys.mode(), PersistentDataType.STRING, mode.name()));
    }

    public void updateName(BodyguardRecord record, String name) {
        record.setName(name);
        mob(record.entityId()).ifPresent(mob -> {
            // Reads the name back from the record after setName, so the visible name and the tag
            // use the same stored value.
            mob.customName(Component.text(record.name()));
            mob.getPersistentDataContainer().set(keys.guardName(), PersistentDataType.STRING, record.name());
        });
    }

    public void remove(UUID entityId) {
        BodyguardRecord record = byEntityId.remove(entityId);
        if (record == null) {
            return;
        }
        List<UUID> ownerEntities = byOwnerId.get(record.ownerId());
        if (ownerEntities != null) {
            ownerEntities.remove(entityId);
            if (ownerEntities.isEmpty()) {
                byOwnerId.remove(record.ownerId());
            }
        }
    }

    public int removeOwnedBy(UUID ownerId, boolean removeEntity) {
        int removed = 0;
        // Only owned guards whose mob is loaded are counted and removed; records of unloaded
        // guards stay indexed.
        for (BodyguardRecord record : List.copyOf(ownedBy(ownerId))) {
            if (removeEntity) {
                mob(record.entityId()).ifPresent(Entity::remove);
            }
            remove(record.entityId());
            removed++;
        }
        return removed;
    }

    public void removeAll(boolean removeEntities) {
        // Iterates a copy, and both maps are cleared even when entities are kept in the world.
        for (BodyguardRecord record : List.copyOf(byEntityId.values())) {
            if (removeEntities) {
                mob(record.entityId()).ifPresent(Entity::remove);
            }
        }
        byEntityId.clear();
        byOwnerId.clear();
    }

    /**
     * Any id whose mob is not loaded and valid is dropped, including a guard that is merely in an
     * unloaded area.
     */
    public void pruneInvalid() {
        for (UUID entityId : List.copyOf(byEntityId.keySet())) {
            if (mob(entityId).isEmpty()) {
                remove(entityId);
            }
        }
    }

    private void tag(Mob bodyguard, BodyguardRecord record) {
        PersistentDataContainer container = bodyguard.getPersistentDataContainer();
        container.set(keys.ownerId(), PersistentDataType.STRING, record.ownerId().toString());
        container.set(keys.ownerName(), PersistentDataType.STRING, record.ownerName());
        container.set(keys.guardName(), PersistentDataType.STRING, record.name());
        container.set(keys.mode(), PersistentDataType.STRING, record.mode().name());
        container.set(keys.appearance(), PersistentDataType.STRING, record.appearance().name());
        container.set(keys.displayType(), PersistentDataType.STRING, record.displayType());
    }

    private boolean matches(BodyguardRecord record, String normalized) {
        String uuid = record.entityId().toString();
        // The selector arrives lowercased and UUID text is lowercase, so the prefix test works:
        // "3f2a" matches every guard whose id starts with it.
        return record.shortId().equalsIgnoreCase(normalized)
                || uuid.equalsIgnoreCase(normalized)
                || uuid.startsWith(normalized)
                || record.name().equalsIgnoreCase(normalized);
    }
}

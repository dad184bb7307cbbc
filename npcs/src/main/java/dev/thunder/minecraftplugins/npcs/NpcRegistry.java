/*
 * Keeps three maps in step: records by UUID, handles by UUID, and a link index from namespace/key
 * pair to record UUID. register, remove and clear update these maps together, while replaceHandle
 * accepts only UUIDs that already have a record. removeHandle drops a handle but leaves the record
 * and link. Records can be looked up by UUID, link, free-text query or distance. all, standalone
 * and matches sort by name case-insensitively, then by UUID string, so ties come out in a stable
 * order.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public final class NpcRegistry {
    private final Map<UUID, NpcRecord> records = new HashMap<>();
    private final Map<UUID, NmsNpcHandle> handles = new HashMap<>();
    /**
     * Holds entries only for records that are linked and have both a namespace and a key.
     */
    private final Map<LinkedNpcKey, UUID> linkedRecords = new HashMap<>();

    /**
     * Re-registering a UUID first drops the old record's link entry. The two-argument remove
     * deletes it only if it still points at this UUID, so it leaves a key now owned by another
     * record alone.
     */
    public void register(NpcRecord record, NmsNpcHandle handle) {
        NpcRecord previous = records.put(record.uuid(), record);
        if (previous != null && previous.linked() && previous.linkNamespace().isPresent() && previous.linkKey().isPresent()) {
            linkedRecords.remove(new LinkedNpcKey(previous.linkNamespace().orElseThrow(), previous.linkKey().orElseThrow()), record.uuid());
        }
        handles.put(record.uuid(), handle);
        if (record.linked() && record.linkNamespace().isPresent() && record.linkKey().isPresent()) {
            linkedRecords.put(new LinkedNpcKey(record.linkNamespace().orElseThrow(), record.linkKey().orElseThrow()), record.uuid());
        }
    }

    public Optional<NpcRecord> record(UUID uuid) {
        return Optional.ofNullable(records.get(uuid));
    }

    public Optional<NmsNpcHandle> handle(UUID uuid) {
        return Optional.ofNullable(handles.get(uuid));
    }

    public Collection<NmsNpcHandle> handles() {
        return List.copyOf(handles.values());
    }

    public boolean hasHandle(UUID uuid) {
        return handles.containsKey(uuid);
    }

    /**
     * Silently ignored when no record exists, so handles cannot appear without a record.
     */
    public void replaceHandle(UUID uuid, NmsNpcHandle handle) {
        if (!records.containsKey(uuid)) return;
        handles.put(uuid, handle);
    }

    /**
     * The record stays registered; hasHandle then reports false for it.
     */
    public NmsNpcHandle removeHandle(UUID uuid) {
        return handles.remove(uuid);
    }

    public Optional<NpcRecord> linked(String namespace, UUID key) {
        UUID uuid = linkedRecords.get(new LinkedNpcKey(namespace, key));
        // Returns empty when the key is unknown or when its UUID no longer has a record.
        return uuid == null ? Optional.empty() : record(uuid);
    }

    public Optional<NpcRecord> match(String query) {
        List<NpcRecord> matches = matches(query);
        return matches.isEmpty() ? Optional.empty() : Optional.of(matches.get(0));
    }

    /**
     * A query that parses as a full UUID returns zero or one record by exact lookup and does not
     * fall back to name matching. Any other non-blank query scans every record.
     */
    public List<NpcRecord> matches(String query) {
        if (query == null || query.isBlank()) return List.of();
        String normalized = query.trim().toLowerCase(Locale.ROOT);
        try {
            return record(UUID.fromString(normalized)).map(List::of).orElse(List.of());
        } catch (IllegalArgumentException ignored) {
            // Not a full UUID; fall back to name, short id and UUID prefix matching.
        }
        return records.values().stream()
                .filter(record -> matchesRecord(record, normalized))
                .sorted(Comparator.comparing(NpcRecord::name, String.CASE_INSENSITIVE_ORDER).thenComparing(record -> record.uuid().toString()))
                .toList();
    }

    /**
     * normalized is lowercase and UUID.toString is lowercase, so startsWith works as a
     * case-insensitive prefix test; for example, "1A2" becomes "1a2" and matches every UUID
     * starting with those characters.
     */
    private boolean matchesRecord(NpcRecord record, String normalized) {
        String uuid = record.uuid().toString();
        return record.name().equalsIgnoreCase(normalized)
                || record.profileName().equalsIgnoreCase(normalized)
                || record.shortId().equalsIgnoreCase(normalized)
                || uuid.equalsIgnoreCase(normalized)
                || uuid.startsWith(normalized);
    }

    public Collection<NpcRecord> all() {
        return sorted(records.values());
    }

    public List<NpcRecord> standalone() {
        List<NpcRecord> standalone = new ArrayList<>();
        for (NpcRecord record : records.values()) {
            if (!record.linked()) standalone.add(record);
        }
        return sorted(standalone);
    }

    public List<NpcRecord> nearby(Location center, double radius) {
        // A null center or world, or a radius that is non-positive or not finite, yields an empty
        // list.
        if (center == null || center.getWorld() == null || radius <= 0.0D || !Double.isFinite(radius)) return List.of();
        // Squared distances are compared to avoid square roots: a radius of 5 becomes 25, so a
        // record 4 blocks away (16) is included.
        double radiusSquared = radius * radius;
        return records.values().stream()
                .filter(record -> sameWorld(center, record.location()))
                .filter(record -> center.distanceSquared(record.location()) <= radiusSquared)
                .sorted(Comparator
                        .comparingDouble((NpcRecord record) -> center.distanceSquared(record.location()))
                        .thenComparing(NpcRecord::name, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(record -> record.uuid().toString()))
                .toList();
    }

    /**
     * Every role is seeded with 0 so roles with no NPCs still appear; the result is unmodifiable.
     */
    public Map<NpcRole, Integer> countByRole() {
        EnumMap<NpcRole, Integer> counts = new EnumMap<>(NpcRole.class);
        for (NpcRole role : NpcRole.values()) counts.put(role, 0);
        for (NpcRecord record : records.values()) counts.compute(record.role(), (ignored, count) -> count == null ? 1 : count + 1);
        return Map.copyOf(counts);
    }

    /**
     * Returns the removed handle, or null when none was registered.
     */
    public NmsNpcHandle remove(UUID uuid) {
        NpcRecord record = records.remove(uuid);
        if (record != null && record.linked() && record.linkNamespace().isPresent() && record.linkKey().isPresent()) {
            linkedRecords.remove(new LinkedNpcKey(record.linkNamespace().orElseThrow(), record.linkKey().orElseThrow()), uuid);
        }
        return handles.remove(uuid);
    }

    public void clear() {
        records.clear();
        handles.clear();
        linkedRecords.clear();
    }

    private List<NpcRecord> sorted(Collection<NpcRecord> source) {
        return source.stream()
                .sorted(Comparator.comparing(NpcRecord::name, String.CASE_INSENSITIVE_ORDER).thenComparing(record -> record.uuid().toString()))
                .toList();
    }

    private boolean sameWorld(Location first, Location second) {
        World firstWorld = first.getWorld();
        World secondWorld = second.getWorld();
        // Returns false when the first world is null, even if both worlds are null.
        return firstWorld != null && firstWorld.equals(secondWorld);
    }
}

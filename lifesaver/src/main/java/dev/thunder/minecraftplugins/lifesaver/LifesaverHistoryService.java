/*
 * Keeps protection and save history in memory, backed by a store that loads, saves and backs it
 * up, and derives per-player stats and totals from it. load, replace and record keep the list
 * ordered oldest first and trimmed to the newest configured number of entries. The dirty flag
 * marks unsaved changes: record, replace and effective prunes set it, and only load or a
 * successful save clears it. Stats are recomputed from the entries on every call.
 */
package dev.thunder.minecraftplugins.lifesaver;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Keeps bounded protection/save history and computes aggregate stats from it.
 */
public final class LifesaverHistoryService {
    private final LifesaverHistoryStore store;
    private final List<LifesaverHistoryEntry> entries = new ArrayList<>();
    /**
     * This is true after any in-memory change that the store has not yet saved successfully.
     */
    private boolean dirty;

    public LifesaverHistoryService(LifesaverHistoryStore store) {
        this.store = store;
    }

    /**
     * When history is disabled, stored entries are not loaded into memory, but the store is left
     * untouched and nothing is marked dirty.
     */
    public void load(LifesaverSettings settings) {
        entries.clear();
        if (settings.historyEnabled()) {
            entries.addAll(trim(store.load(), settings.historyMaxEntries()));
        }
        dirty = false;
    }

    /**
     * This marks the history dirty even when the replacement is empty or history is disabled.
     */
    public void replace(List<LifesaverHistoryEntry> replacement, LifesaverSettings settings) {
        entries.clear();
        entries.addAll(trim(replacement, settings.historyMaxEntries()));
        dirty = true;
    }

    public void record(ProtectionAnnouncement announcement, LifesaverSettings settings) {
        if (!settings.historyEnabled()) {
            return;
        }

        // The timestamp is taken here, when the event is recorded.
        entries.add(LifesaverHistoryEntry.fromAnnouncement(announcement, System.currentTimeMillis()));
        // This sorts and then drops the oldest entries; a cap of 0 empties the list, including the
        // entry just added.
        trimInPlace(settings.historyMaxEntries());
        dirty = true;

        // When this is enabled, each record is written at once; a failed save leaves the history
        // dirty.
        if (settings.historySaveAfterAnnouncement()) {
            save();
        }
    }

    /**
     * This returns true without calling the store when there is nothing unsaved.
     */
    public boolean saveIfDirty() {
        if (!dirty) {
            return true;
        }
        return save();
    }

    public boolean save() {
        boolean saved = store.save(entries);
        if (saved) {
            dirty = false;
        }
        return saved;
    }

    public Optional<File> backup() {
        return store.backup(entries);
    }

    public boolean storageHealthy() {
        return store.healthy();
    }

    public Optional<String> storageIssue() {
        return store.lastFailureMessage();
    }

    public String storageDescription() {
        return store.description();
    }

    public boolean dirty() {
        return dirty;
    }

    public int size() {
        return entries.size();
    }

    /**
     * This returns a snapshot copy, so callers cannot change the list the service holds.
     */
    public List<LifesaverHistoryEntry> entries() {
        return List.copyOf(entries);
    }

    public int pruneOlderThan(long cutoffMillis) {
        int before = entries.size();
        // The comparison is strict: an entry timestamped exactly at the cutoff is kept.
        entries.removeIf(entry -> entry.occurredMillis() < cutoffMillis);
        int removed = before - entries.size();
        if (removed > 0) {
            dirty = true;
        }
        return removed;
    }

    /**
     * This sorts newest first; a negative limit becomes 0 and yields an empty list.
     */
    public List<LifesaverHistoryEntry> recent(int limit) {
        return entries.stream()
                .sorted(Comparator.comparingLong(LifesaverHistoryEntry::occurredMillis).reversed())
                .limit(Math.max(0, limit))
                .toList();
    }

    public Optional<LifesaverPlayerStats> statsFor(String selector) {
        // UUID.toString is lowercase, so lowercasing the selector lets full UUIDs and prefixes
        // match regardless of the case typed.
        String normalized = selector == null ? "" : selector.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return Optional.empty();
        }

        // stats() comes from a HashMap, so when a prefix or name fits several players, which one
        // is returned is not fixed.
        return stats().stream()
                .filter(stats -> stats.playerId().toString().equalsIgnoreCase(normalized)
                        || stats.playerId().toString().startsWith(normalized)
                        || stats.playerName().equalsIgnoreCase(normalized))
                .findFirst();
    }

    /**
     * This sorts by the chosen count, or by total when no kind is given, in descending order. Ties
     * fall back to victims protected (descending) and then to name, ignoring case (ascending).
     */
    public List<LifesaverPlayerStats> top(Optional<AnnouncementKind> kind, int limit) {
        Comparator<LifesaverPlayerStats> comparator;
        if (kind.isEmpty()) {
            comparator = Comparator.comparingInt(LifesaverPlayerStats::total);
        } else if (kind.orElseThrow() == AnnouncementKind.SAVE) {
            comparator = Comparator.comparingInt(LifesaverPlayerStats::saves);
        } else {
            comparator = Comparator.comparingInt(LifesaverPlayerStats::protections);
        }

        return stats().stream()
                .sorted(comparator.reversed()
                        .thenComparing(LifesaverPlayerStats::victimsProtected, Comparator.reverseOrder())
                        .thenComparing(LifesaverPlayerStats::playerName, String.CASE_INSENSITIVE_ORDER))
                .limit(Math.max(0, limit))
                .toList();
    }

    /**
     * This groups entries by protector UUID. Because entries are kept oldest first, each player's
     * name ends up as the one on their newest entry.
     */
    public List<LifesaverPlayerStats> stats() {
        Map<UUID, MutableStats> statsByPlayer = new HashMap<>();
        for (LifesaverHistoryEntry entry : entries) {
            MutableStats stats = statsByPlayer.computeIfAbsent(
                    entry.protectorId(),
                    ignored -> new MutableStats(entry.protectorId(), entry.protectorName())
            );
            stats.playerName = entry.protectorName();
            // Any kind other than SAVE is counted as a protection.
            if (entry.kind() == AnnouncementKind.SAVE) {
                stats.saves++;
            } else {
                stats.protections++;
            }
            // This adds the number of victims in the event, so one event can add several.
            stats.victimsProtected += entry.victimCount();
        }
        return statsByPlayer.values().stream().map(MutableStats::toStats).toList();
    }

    /**
     * Both kinds are seeded at 0 so the map always has them in PROTECTION, SAVE order, and get
     * never returns null for them.
     */
    public Map<AnnouncementKind, Integer> totalsByKind() {
        Map<AnnouncementKind, Integer> totals = new LinkedHashMap<>();
        totals.put(AnnouncementKind.PROTECTION, 0);
        totals.put(AnnouncementKind.SAVE, 0);
        for (LifesaverHistoryEntry entry : entries) {
            totals.put(entry.kind(), totals.get(entry.kind()) + 1);
        }
        return totals;
    }

    /**
     * This sorts oldest first, using the eventId string to break ties so equal timestamps have a
     * stable order, and keeps the newest maxEntries. For example, 5 entries with a cap of 3 keep
     * the last 3.
     */
    private List<LifesaverHistoryEntry> trim(List<LifesaverHistoryEntry> source, int maxEntries) {
        List<LifesaverHistoryEntry> sorted = source.stream()
                .sorted(Comparator.comparingLong(LifesaverHistoryEntry::occurredMillis)
                        .thenComparing(entry -> entry.eventId().toString()))
                .toList();
        if (sorted.size() <= maxEntries) {
            return sorted;
        }
        return sorted.subList(sorted.size() - maxEntries, sorted.size());
    }

    private void trimInPlace(int maxEntries) {
        entries.sort(Comparator.comparingLong(LifesaverHistoryEntry::occurredMillis)
                .thenComparing(entry -> entry.eventId().toString()));
        while (entries.size() > maxEntries) {
            entries.removeFirst();
        }
    }

    /**
     * Per-player tally that stats() fills in one pass; the name stays mutable so later entries can
     * update it.
     */
    private static final class MutableStats {
        private final UUID playerId;
        private String playerName;
        private int protections;
        private int saves;
        private int victimsProtected;

        private MutableStats(UUID playerId, String playerName) {
            this.playerId = playerId;
            this.playerName = playerName;
        }

        private LifesaverPlayerStats toStats() {
            return new LifesaverPlayerStats(playerId, playerName, protections, saves, victimsProtected);
        }
    }
}

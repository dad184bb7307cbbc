/*
 * Keeps accolade history in memory as a list ordered by occurrence time and event id, capped at
 * the configured maximum, and persists it through AccoladesHistoryStore. Loading, replacing,
 * recording and pruning set a dirty flag, and a successful save clears it. Synchronous and async
 * saves both write under saveLock and tag each snapshot with a sequence number, so a late-running
 * older snapshot cannot overwrite a newer one on disk. The player stats, leaderboards and per-kind
 * totals are rebuilt from the list on each call, under the instance monitor.
 */
package dev.thunder.minecraftplugins.accolades;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.plugin.Plugin;

public final class AccoladesHistoryService {
    private final AccoladesHistoryStore store;
    private final List<AccoladeHistoryEntry> entries = new ArrayList<>();
    private boolean dirty;
    /**
     * Guards the store write and writtenSeq apart from the instance monitor, so an async save does
     * its I/O without blocking readers and recorders.
     */
    private final Object saveLock = new Object();
    /**
     * snapshotSeq numbers every snapshot taken for saving, and writtenSeq is the highest number
     * that reached storage; both change only under their locks.
     */
    private long snapshotSeq;
    private long writtenSeq;

    public AccoladesHistoryService(AccoladesHistoryStore store) { this.store = store; }

    public synchronized void load(AccoladesSettings settings) {
        entries.clear();
        if (settings.historyEnabled()) entries.addAll(trim(store.load(), settings.historyMaxEntries()));
        // Data read in the legacy layout starts dirty, so the next saveIfDirty rewrites it in the
        // current format.
        dirty = store.loadedLegacyFormat();
    }

    public synchronized void replace(List<AccoladeHistoryEntry> replacement, AccoladesSettings settings) {
        entries.clear();
        entries.addAll(trim(replacement, settings.historyMaxEntries()));
        dirty = true;
    }

    public synchronized boolean record(AccoladeAnnouncement announcement, AccoladesSettings settings) {
        if (!settings.historyEnabled()) return false;
        entries.add(AccoladeHistoryEntry.fromAnnouncement(announcement, System.currentTimeMillis()));
        // Adding past the cap drops the oldest. For example, with a max of 3 and entries at times
        // 10, 20 and 30, recording one at 40 leaves 20, 30 and 40.
        trimInPlace(settings.historyMaxEntries());
        dirty = true;
        return true;
    }

    public synchronized boolean saveIfDirty() { return dirty ? save() : true; }

    public synchronized boolean save() {
        // Example: an async save takes seq 4 but is still queued when this call takes seq 5 and
        // succeeds; the async task then sees 4 < 5 and skips its write.
        long seq = ++snapshotSeq;
        boolean saved;
        synchronized (saveLock) {
            saved = store.save(List.copyOf(entries));
            if (saved) writtenSeq = seq;
        }
        // On failure the flag stays set, so a later saveIfDirty retries.
        if (saved) dirty = false;
        return saved;
    }

    public void saveIfDirtyAsync(Plugin plugin) {
        List<AccoladeHistoryEntry> snapshot;
        long seq;
        synchronized (this) {
            if (!dirty) return;
            snapshot = List.copyOf(entries);
            // The sequence is taken under the same lock as the copy, so a higher seq always means
            // newer contents.
            seq = ++snapshotSeq;
        }
        PluginSchedulers.runAsync(plugin, () -> {
            boolean saved;
            synchronized (saveLock) {
                // A newer snapshot already reached disk, so this older one must not replace it.
                if (seq < writtenSeq) return;
                saved = store.save(snapshot);
                if (saved) writtenSeq = seq;
            }
            // Only clear the dirty flag if nothing changed while the async save was running.
            if (saved) markCleanIfUnchanged(snapshot);
        });
    }

    public synchronized Optional<File> backup() { return store.backup(List.copyOf(entries)); }
    public boolean storageHealthy() { return store.healthy(); }
    public Optional<String> storageIssue() { return store.lastFailureMessage(); }
    public String storageDescription() { return store.description(); }
    public synchronized boolean dirty() { return dirty; }
    public synchronized int size() { return entries.size(); }

    public synchronized List<AccoladeHistoryEntry> entries() { return List.copyOf(entries); }

    public synchronized int pruneOlderThan(long cutoffMillis) {
        int before = entries.size();
        entries.removeIf(entry -> entry.occurredMillis() < cutoffMillis);
        int removed = before - entries.size();
        if (removed > 0) dirty = true;
        return removed;
    }

    public synchronized List<AccoladeHistoryEntry> recent(int limit) {
        // Newest first. A negative limit is clamped to 0 and yields an empty list.
        return entries.stream().sorted(Comparator.comparingLong(AccoladeHistoryEntry::occurredMillis).reversed())
            .limit(Math.max(0, limit)).toList();
    }

    public synchronized Optional<AccoladePlayerStats> statsFor(String selector) {
        // A null or blank selector matches nothing. Lowercasing fits the UUID prefix test, because
        // UUID.toString() is lowercase hex.
        String normalized = selector == null ? "" : selector.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return Optional.empty();
        // Matches a full UUID, a UUID prefix or a name ignoring case. stats() comes out of a
        // HashMap, so when several players match a short prefix, which one is returned is
        // unspecified.
        return stats().stream()
            .filter(stats -> stats.playerId().toString().equalsIgnoreCase(normalized)
                || stats.playerId().toString().startsWith(normalized)
                || stats.playerName().equalsIgnoreCase(normalized))
            .findFirst();
    }

    public synchronized List<AccoladePlayerStats> top(Optional<AccoladeKind> kind, int limit) {
        // An empty kind ranks by total count, otherwise by that kind's count. Ties fall back to
        // victimsProtected descending, then name ascending ignoring case.
        Comparator<AccoladePlayerStats> comparator = kind.isEmpty()
            ? Comparator.comparingInt(AccoladePlayerStats::total)
            : Comparator.comparingInt(stats -> stats.count(kind.orElseThrow()));
        return stats().stream()
            .sorted(comparator.reversed()
                .thenComparing(AccoladePlayerStats::victimsProtected, Comparator.reverseOrder())
                .thenComparing(AccoladePlayerStats::playerName, String.CASE_INSENSITIVE_ORDER))
            .limit(Math.max(0, limit)).toList();
    }

    public synchronized List<AccoladePlayerStats> stats() {
        Map<UUID, MutableStats> statsByPlayer = new HashMap<>();
        for (AccoladeHistoryEntry entry : entries) {
            MutableStats stats = statsByPlayer.computeIfAbsent(entry.actorId(),
                ignored -> new MutableStats(entry.actorId(), entry.actorName()));
            // The list is kept in time order, so the name from a player's newest entry wins.
            stats.playerName = entry.actorName();
            stats.counts.merge(entry.kind(), 1, Integer::sum);
            stats.subjectsRecognized += entry.victimCount();
        }
        return statsByPlayer.values().stream().map(MutableStats::toStats).toList();
    }

    public synchronized Map<AccoladeKind, Integer> totalsByKind() {
        Map<AccoladeKind, Integer> totals = new LinkedHashMap<>();
        // Every kind is seeded with 0 in enum order, so kinds with no entries still appear.
        for (AccoladeKind kind : AccoladeKind.values()) totals.put(kind, 0);
        for (AccoladeHistoryEntry entry : entries) totals.put(entry.kind(), totals.get(entry.kind()) + 1);
        return totals;
    }

    private synchronized void markCleanIfUnchanged(List<AccoladeHistoryEntry> snapshot) {
        // An entry recorded or pruned during the async write makes the lists differ, so the flag
        // stays set for the next save.
        if (entries.equals(snapshot)) dirty = false;
    }

    private List<AccoladeHistoryEntry> trim(List<AccoladeHistoryEntry> source, int maxEntries) {
        // The tie-break on event id gives entries with equal timestamps a stable order between
        // loads. The oldest entries are dropped, and a cap of 0 keeps none.
        List<AccoladeHistoryEntry> sorted = source.stream()
            .sorted(Comparator.comparingLong(AccoladeHistoryEntry::occurredMillis)
                .thenComparing(entry -> entry.eventId().toString())).toList();
        if (sorted.size() <= maxEntries) return sorted;
        return sorted.subList(sorted.size() - maxEntries, sorted.size());
    }

    private void trimInPlace(int maxEntries) {
        entries.sort(Comparator.comparingLong(AccoladeHistoryEntry::occurredMillis)
            .thenComparing(entry -> entry.eventId().toString()));
        while (entries.size() > maxEntries) entries.removeFirst();
    }

    /**
     * Per-player accumulator used only inside stats(); counts holds one tally per kind.
     */
    private static final class MutableStats {
        private final UUID playerId;
        private String playerName;
        private final EnumMap<AccoladeKind, Integer> counts = new EnumMap<>(AccoladeKind.class);
        private int subjectsRecognized;

        private MutableStats(UUID playerId, String playerName) {
            this.playerId = playerId;
            this.playerName = playerName;
        }

        private AccoladePlayerStats toStats() {
            return new AccoladePlayerStats(playerId, playerName, counts, subjectsRecognized);
        }
    }
}

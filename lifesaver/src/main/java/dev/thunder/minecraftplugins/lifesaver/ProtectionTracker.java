/*
 * Keeps, for each attacker, recent attacks on distinct victims and turns them into announcements
 * when someone stops that attacker. recordAttack adds or replaces a victim's record and trims the
 * list to the cap. completeProtections takes the attacker's whole list and splits it into save and
 * protection records. Expiry is measured against the injected clock and applied on most reads and
 * writes. setLimits applies a new expiry and cap to the stored lists at once. All state is in an
 * unsynchronized HashMap.
 */
package dev.thunder.minecraftplugins.lifesaver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

public final class ProtectionTracker {
    /**
     * Read afresh for every expiry check, so a record can expire between two calls without any
     * write.
     */
    private final Supplier<Long> clock;
    /**
     * Each list holds at most one record per victim and at most maxVictimsPerAttacker records,
     * sorted oldest first after each recordAttack or setLimits.
     */
    private final Map<UUID, List<AttackRecord>> attacksByAttacker = new HashMap<>();
    private long expirationMillis;
    private int maxVictimsPerAttacker;

    public ProtectionTracker(Supplier<Long> clock, long expirationMillis, int maxVictimsPerAttacker) {
        this.clock = clock;
        this.expirationMillis = expirationMillis;
        // Clamped so a zero or negative cap never empties every list; 0 becomes 1.
        this.maxVictimsPerAttacker = Math.max(1, maxVictimsPerAttacker);
    }

    public void setLimits(long expirationMillis, int maxVictimsPerAttacker) {
        this.expirationMillis = expirationMillis;
        this.maxVictimsPerAttacker = Math.max(1, maxVictimsPerAttacker);
        // Both rules run now, so a shorter expiry or smaller cap takes effect without waiting for
        // the next attack.
        purgeExpired();
        trimOversizedHistories();
    }

    public void recordAttack(AttackRecord record) {
        purgeExpired();
        List<AttackRecord> records = attacksByAttacker.computeIfAbsent(record.attackerId(), ignored -> new ArrayList<>());
        // A repeat attack on the same victim replaces the old record, so the victim counts once
        // with the newer timestamp.
        records.removeIf(existingRecord -> existingRecord.victimId().equals(record.victimId()));
        records.add(record);
        // Sorting and then dropping from the front keeps the newest records; with cap 3,
        // timestamps 10, 20 and 30 plus a new 40 leave 20, 30 and 40.
        trimOldest(records);
    }

    public List<ProtectionAnnouncement> completeProtections(UUID attackerId, UUID protectorId, String protectorName,
                                                            MultiVictimMode multiVictimMode, boolean selfSaveEnabled) {
        // The whole list is removed, so the attacker's history is used once: records skipped below
        // are dropped too, and a second call returns nothing until new attacks are recorded.
        List<AttackRecord> records = attacksByAttacker.remove(attackerId);
        if (records == null || records.isEmpty()) {
            return List.of();
        }

        List<AttackRecord> protectionRecords = new ArrayList<>();
        List<AttackRecord> saveRecords = new ArrayList<>();
        for (AttackRecord record : records) {
            // Expiry is rechecked here because this method runs no purge.
            if (isExpired(record)) {
                continue;
            }
            if (!selfSaveEnabled && record.victimId().equals(protectorId)) {
                continue;
            }
            // Every record in this list was stored under this attacker id, so a protector who is
            // the attacker gets nothing.
            if (record.attackerId().equals(protectorId)) {
                continue;
            }
            if (record.save()) {
                saveRecords.add(record);
            } else {
                protectionRecords.add(record);
            }
        }

        // This mode yields one announcement for one victim: the newest save if any save exists,
        // else the newest protection.
        if (multiVictimMode == MultiVictimMode.PREFER_SAVE_RECENT) {
            List<AttackRecord> preferredRecords = saveRecords.isEmpty() ? protectionRecords : saveRecords;
            if (preferredRecords.isEmpty()) {
                return List.of();
            }
            AttackRecord mostRecentRecord = mostRecent(preferredRecords);
            AnnouncementKind kind = mostRecentRecord.save() ? AnnouncementKind.SAVE : AnnouncementKind.PROTECTION;
            return List.of(createAnnouncement(kind, protectorId, protectorName, List.of(mostRecentRecord)));
        }

        // Other modes yield up to two announcements, SAVE before PROTECTION, each listing victims
        // in list order.
        List<ProtectionAnnouncement> announcements = new ArrayList<>(2);
        if (!saveRecords.isEmpty()) {
            announcements.add(createAnnouncement(AnnouncementKind.SAVE, protectorId, protectorName, saveRecords));
        }
        if (!protectionRecords.isEmpty()) {
            announcements.add(createAnnouncement(AnnouncementKind.PROTECTION, protectorId, protectorName, protectionRecords));
        }
        return List.copyOf(announcements);
    }

    public void removeVictim(UUID victimId) {
        // Lists left empty are then removed, so trackedAttackers does not count them.
        attacksByAttacker.values().forEach(records -> records.removeIf(record -> record.victimId().equals(victimId)));
        attacksByAttacker.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    public void removeAttacker(UUID attackerId) {
        attacksByAttacker.remove(attackerId);
    }

    public int trackedAttackers() {
        purgeExpired();
        return attacksByAttacker.size();
    }

    public int trackedVictims() {
        purgeExpired();
        // Counts records, so a victim attacked by two attackers counts twice.
        return attacksByAttacker.values().stream().mapToInt(List::size).sum();
    }

    public void clear() {
        attacksByAttacker.clear();
    }

    public void cleanup() {
        purgeExpired();
    }

    private void purgeExpired() {
        attacksByAttacker.values().forEach(records -> records.removeIf(this::isExpired));
        attacksByAttacker.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    private boolean isExpired(AttackRecord record) {
        // A record exactly expirationMillis old is still live; with expiry 5000 and a stamp of
        // 1000, it expires only from 6001.
        return clock.get() - record.timestampMillis() > expirationMillis;
    }

    private ProtectionAnnouncement createAnnouncement(AnnouncementKind kind, UUID protectorId, String protectorName,
                                                      List<AttackRecord> records) {
        // The attacker name and type are taken from the first record alone.
        AttackRecord firstRecord = records.getFirst();
        List<ProtectionVictim> victims = records.stream()
                .map(record -> new ProtectionVictim(record.victimId(), record.victimName()))
                .toList();
        return new ProtectionAnnouncement(kind, protectorId, protectorName, victims,
                firstRecord.attackerId(), firstRecord.attackerName(), firstRecord.attackerType());
    }

    private AttackRecord mostRecent(List<AttackRecord> records) {
        AttackRecord mostRecentRecord = records.getFirst();
        for (AttackRecord record : records) {
            // Only a strictly greater timestamp replaces the current pick, so ties keep the
            // earlier entry.
            if (record.timestampMillis() > mostRecentRecord.timestampMillis()) {
                mostRecentRecord = record;
            }
        }
        return mostRecentRecord;
    }

    private void trimOversizedHistories() {
        attacksByAttacker.values().forEach(this::trimOldest);
    }

    private void trimOldest(List<AttackRecord> records) {
        records.sort((firstRecord, secondRecord) ->
                Long.compare(firstRecord.timestampMillis(), secondRecord.timestampMillis()));
        while (records.size() > maxVictimsPerAttacker) {
            records.removeFirst();
        }
    }
}

/*
 * Derived in-memory indexes over the stored court data that answer lookups without scanning every
 * record: which cells are occupied, prisoners per assignment type, sentences and warrants ordered
 * by expiry, and active ones grouped by target or case. rebuild recreates everything from a data
 * snapshot, and the add, remove and upsert methods must then be called for each change so the
 * indexes stay in step with the data. Each query returns a copy, so callers can change their
 * result without touching the index.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

final class StormCourtsRuntimeIndexes {

    /**
     * Cells held by mob prisoners; they stay occupied even when no player prisoner is in them.
     */
    private final Set<String> mobPrisonerCellIds = new HashSet<>();
    private final Set<String> occupiedCellIds = new HashSet<>();
    /**
     * Counts player prisoners per cell, so a cell frees up only when its last occupant leaves.
     */
    private final Map<String, Integer> prisonerCellCounts = new HashMap<>();
    private final EnumMap<JailAssignmentType, LinkedHashSet<UUID>> prisonersByAssignment = new EnumMap<>(JailAssignmentType.class);
    private final Map<UUID, Long> sentenceExpiryById = new HashMap<>();
    /**
     * Sorted by expiry time so due entries can be read as one range; several ids can share one
     * timestamp.
     */
    private final NavigableMap<Long, LinkedHashSet<UUID>> sentenceIdsByExpiry = new TreeMap<>();
    private final Map<UUID, LinkedHashSet<UUID>> activeSentenceIdsByTarget = new HashMap<>();
    private final Map<UUID, Long> warrantExpiryById = new HashMap<>();
    private final NavigableMap<Long, LinkedHashSet<UUID>> warrantIdsByExpiry = new TreeMap<>();
    private final Map<UUID, LinkedHashSet<UUID>> activeWarrantIdsByTarget = new HashMap<>();
    private final Map<String, LinkedHashSet<UUID>> activeWarrantIdsByCase = new HashMap<>();

    /**
     * Fills every assignment type with an empty set up front so holdingPrisonerCount can call get
     * without a null check.
     */
    StormCourtsRuntimeIndexes() {
        for (JailAssignmentType type : JailAssignmentType.values()) {
            prisonersByAssignment.put(type, new LinkedHashSet<>());
        }
    }

    /**
     * Clears every index before refilling, so calling it again never leaves stale or duplicate
     * entries; mob cells are marked occupied before player prisoners are added.
     */
    void rebuild(StormCourtsData storedData, Collection<String> mobCellIds, long nowMillis) {
        mobPrisonerCellIds.clear();
        occupiedCellIds.clear();
        prisonerCellCounts.clear();
        prisonersByAssignment.values().forEach(Set::clear);
        sentenceExpiryById.clear();
        sentenceIdsByExpiry.clear();
        activeSentenceIdsByTarget.clear();
        warrantExpiryById.clear();
        warrantIdsByExpiry.clear();
        activeWarrantIdsByTarget.clear();
        activeWarrantIdsByCase.clear();

        mobPrisonerCellIds.addAll(mobCellIds);
        occupiedCellIds.addAll(mobPrisonerCellIds);
        storedData.prisoners().values().forEach(this::addPrisoner);
        storedData.sentences().values().forEach(sentence -> upsertSentence(sentence, nowMillis));
        storedData.warrants().values().forEach(warrant -> upsertWarrant(warrant, nowMillis));
    }

    Set<String> occupiedCellIds() {
        return Collections.unmodifiableSet(occupiedCellIds);
    }

    int holdingPrisonerCount() {
        return prisonersByAssignment.get(JailAssignmentType.HOLDING).size();
    }

    List<UUID> prisonerIdsByAssignment(JailAssignmentType type) {
        // Returns ids in the order prisoners were added; an unknown type gives an empty list.
        return List.copyOf(prisonersByAssignment.getOrDefault(type, new LinkedHashSet<>()));
    }

    void addPrisoner(PrisonerRecord prisoner) {
        prisonersByAssignment.computeIfAbsent(prisoner.assignmentType(), ignored -> new LinkedHashSet<>()).add(prisoner.playerId());
        // Only cell assignments with a non-blank cell id count toward occupancy.
        if (prisoner.assignmentType() == JailAssignmentType.CELL && !prisoner.cellId().isBlank()) {
            prisonerCellCounts.merge(prisoner.cellId(), 1, Integer::sum);
            occupiedCellIds.add(prisoner.cellId());
        }
    }

    void removePrisoner(PrisonerRecord prisoner) {
        prisonersByAssignment.computeIfAbsent(prisoner.assignmentType(), ignored -> new LinkedHashSet<>()).remove(prisoner.playerId());
        if (prisoner.assignmentType() == JailAssignmentType.CELL && !prisoner.cellId().isBlank()) {
            // Example: two prisoners in cell A give a count of 2; removing one leaves 1 and A
            // stays occupied; removing the other drops to 0, deletes the count and frees A unless
            // a mob prisoner holds it.
            int remaining = prisonerCellCounts.getOrDefault(prisoner.cellId(), 0) - 1;
            if (remaining <= 0) {
                prisonerCellCounts.remove(prisoner.cellId());
                if (!mobPrisonerCellIds.contains(prisoner.cellId())) {
                    occupiedCellIds.remove(prisoner.cellId());
                }
            } else {
                prisonerCellCounts.put(prisoner.cellId(), remaining);
            }
        }
    }

    void upsertSentence(CourtSentence sentence, long nowMillis) {
        // Removing first makes the upsert idempotent and drops an old expiry or target entry when
        // the status or expiry changed.
        removeSentence(sentence.id());
        // Only ACTIVE and PENDING_CELL sentences with a positive expiry are indexed; any other
        // status, or an expiry of 0 or less, just leaves the sentence removed.
        if ((sentence.status() != SentenceStatus.ACTIVE && sentence.status() != SentenceStatus.PENDING_CELL) || sentence.expiresMillis() <= 0L) {
            return;
        }
        sentenceExpiryById.put(sentence.id(), sentence.expiresMillis());
        sentenceIdsByExpiry.computeIfAbsent(sentence.expiresMillis(), ignored -> new LinkedHashSet<>()).add(sentence.id());
        // Expired sentences still sit in the expiry index so dueSentenceIds reports them, but do
        // not count as active for their target: expiry 5000 with now 6000 is due yet absent from
        // the target list.
        if (sentence.expiresMillis() >= nowMillis) {
            activeSentenceIdsByTarget.computeIfAbsent(sentence.targetId(), ignored -> new LinkedHashSet<>()).add(sentence.id());
        }
    }

    void removeSentence(UUID sentenceId) {
        Long expiry = sentenceExpiryById.remove(sentenceId);
        if (expiry != null) {
            Set<UUID> ids = sentenceIdsByExpiry.get(expiry);
            if (ids != null) {
                ids.remove(sentenceId);
                if (ids.isEmpty()) {
                    sentenceIdsByExpiry.remove(expiry);
                }
            }
        }
        // The target is unknown at removal time, so every target's set is scanned and sets that
        // become empty are dropped.
        activeSentenceIdsByTarget.values().removeIf(ids -> {
            ids.remove(sentenceId);
            return ids.isEmpty();
        });
    }

    List<UUID> dueSentenceIds(long nowMillis) {
        return dueIds(sentenceIdsByExpiry, nowMillis);
    }

    List<UUID> activeSentenceIdsForTarget(UUID targetId) {
        return List.copyOf(activeSentenceIdsByTarget.getOrDefault(targetId, new LinkedHashSet<>()));
    }

    void upsertWarrant(CourtWarrant warrant, long nowMillis) {
        // Re-indexing starts from a clean slate for this id, so a warrant leaving ACTIVE vanishes
        // from every index.
        removeWarrant(warrant.id());
        if (warrant.status() != WarrantStatus.ACTIVE) {
            return;
        }
        // A warrant with no positive expiry is never due, but can still be listed as active.
        if (warrant.expiresMillis() > 0L) {
            warrantExpiryById.put(warrant.id(), warrant.expiresMillis());
            warrantIdsByExpiry.computeIfAbsent(warrant.expiresMillis(), ignored -> new LinkedHashSet<>()).add(warrant.id());
        }
        // Whether the warrant counts as active at this moment is decided by the warrant's own
        // active check, not by the expiry alone.
        if (warrant.active(nowMillis)) {
            activeWarrantIdsByTarget.computeIfAbsent(warrant.targetId(), ignored -> new LinkedHashSet<>()).add(warrant.id());
            activeWarrantIdsByCase.computeIfAbsent(warrant.caseId(), ignored -> new LinkedHashSet<>()).add(warrant.id());
        }
    }

    void removeWarrant(UUID warrantId) {
        Long expiry = warrantExpiryById.remove(warrantId);
        if (expiry != null) {
            Set<UUID> ids = warrantIdsByExpiry.get(expiry);
            if (ids != null) {
                ids.remove(warrantId);
                if (ids.isEmpty()) {
                    warrantIdsByExpiry.remove(expiry);
                }
            }
        }
        // Both grouping maps are scanned in full, because neither the target nor the case is known
        // from the id.
        activeWarrantIdsByTarget.values().removeIf(ids -> {
            ids.remove(warrantId);
            return ids.isEmpty();
        });
        activeWarrantIdsByCase.values().removeIf(ids -> {
            ids.remove(warrantId);
            return ids.isEmpty();
        });
    }

    List<UUID> dueWarrantIds(long nowMillis) {
        return dueIds(warrantIdsByExpiry, nowMillis);
    }

    List<UUID> activeWarrantIdsForTarget(UUID targetId) {
        return List.copyOf(activeWarrantIdsByTarget.getOrDefault(targetId, new LinkedHashSet<>()));
    }

    List<UUID> activeWarrantIds() {
        LinkedHashSet<UUID> ids = new LinkedHashSet<>();
        // The set removes duplicates while keeping the target-group order.
        activeWarrantIdsByTarget.values().forEach(ids::addAll);
        return List.copyOf(ids);
    }

    List<UUID> activeWarrantIdsForCase(String caseId) {
        // The case id passes through CourtCase.normalizeId before the lookup.
        return List.copyOf(activeWarrantIdsByCase.getOrDefault(CourtCase.normalizeId(caseId), new LinkedHashSet<>()));
    }

    /**
     * Collects every id whose expiry is at or before now, the bound being inclusive, in ascending
     * expiry order, into a new mutable list; entries are not removed, so callers must upsert or
     * remove them to stop them coming back.
     */
    private static List<UUID> dueIds(NavigableMap<Long, LinkedHashSet<UUID>> idsByExpiry, long nowMillis) {
        List<UUID> ids = new ArrayList<>();
        idsByExpiry.headMap(nowMillis, true).values().forEach(ids::addAll);
        return ids;
    }
}

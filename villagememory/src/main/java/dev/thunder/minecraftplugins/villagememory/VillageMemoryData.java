/*
 * Holds the plugin's whole in-memory state: villages, their parts and remembered blocks keyed by
 * village id, learn candidates and temporary supports keyed by block position, stockpiles,
 * contributions, audits and a topology revision. Every accessor returns the live collection rather
 * than a copy, so callers read and mutate the state directly. LinkedHashMap keeps insertion order
 * for iteration. The revision counter can only move forward.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VillageMemoryData {
    private final Map<String, VillageRecord> villages = new LinkedHashMap<>();
    private final Map<String, Map<String, VillagePart>> villageParts = new LinkedHashMap<>();
    private final Map<String, Map<BlockPos, RememberedBlock>> rememberedBlocks = new LinkedHashMap<>();
    private final Map<BlockPos, StableLearnCandidate> stableLearnCandidates = new LinkedHashMap<>();
    private final Map<BlockPos, TemporarySupport> temporarySupports = new LinkedHashMap<>();
    private final Map<String, Map<String, Integer>> stockpiles = new LinkedHashMap<>();
    private final Map<ContributionKey, ContributionRecord> contributions = new LinkedHashMap<>();
    private final List<VillageAuditRecord> audits = new ArrayList<>();
    private long topologyRevision;

    public Map<String, VillageRecord> villages() {
        return villages;
    }

    public Map<String, Map<String, VillagePart>> villageParts() {
        return villageParts;
    }

    /**
     * computeIfAbsent means even a read for an unknown village id inserts an empty parts map for
     * it; stockpile behaves the same way.
     */
    public Map<String, VillagePart> parts(String villageId) {
        return villageParts.computeIfAbsent(villageId, ignored -> new LinkedHashMap<>());
    }

    public Map<String, Map<BlockPos, RememberedBlock>> rememberedBlocks() {
        return rememberedBlocks;
    }

    public Map<BlockPos, StableLearnCandidate> stableLearnCandidates() {
        return stableLearnCandidates;
    }

    public Map<BlockPos, TemporarySupport> temporarySupports() {
        return temporarySupports;
    }

    public Map<String, Integer> stockpile(String villageId) {
        return stockpiles.computeIfAbsent(villageId, ignored -> new LinkedHashMap<>());
    }

    public Map<String, Map<String, Integer>> stockpiles() {
        return stockpiles;
    }

    public Map<ContributionKey, ContributionRecord> contributions() {
        return contributions;
    }

    public List<VillageAuditRecord> audits() {
        return audits;
    }

    public long topologyRevision() {
        return topologyRevision;
    }

    /**
     * Never lowers the revision: with a current value of 7, setting 5 leaves 7 and setting 9 gives
     * 9.
     */
    public void setTopologyRevision(long revision) {
        this.topologyRevision = Math.max(topologyRevision, revision);
    }

    /**
     * Always advances by at least one: from 7, bump(3) gives 8 and bump(12) gives 12.
     */
    public void bumpTopologyRevision(long revision) {
        this.topologyRevision = Math.max(topologyRevision + 1L, revision);
    }

    /**
     * Totals remembered blocks across all villages by summing each inner map's size.
     */
    public int rememberedBlockCount() {
        int count = 0;
        for (Map<BlockPos, RememberedBlock> blocks : rememberedBlocks.values()) {
            count += blocks.size();
        }
        return count;
    }
}

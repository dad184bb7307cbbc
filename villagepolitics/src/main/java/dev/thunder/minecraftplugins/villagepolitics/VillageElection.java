/*
 * Holds one village election as mutable state: its phase, candidates, votes, phase timestamps and
 * outcome. Callers move it forward by setting the phase and the matching timestamps and winner.
 * candidates() and votes() return the live maps, so edits made through them change this object
 * directly. The copy constructor gives a snapshot whose maps change independently of the source,
 * and view() packages the current state for readers.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class VillageElection {
    private final UUID id;
    private final String villageId;
    private ElectionPhase phase;
    /**
     * Both maps keep insertion order, and each key holds one entry, so putting an existing UUID
     * again replaces its earlier value.
     */
    private final Map<UUID, String> candidates = new LinkedHashMap<>();
    private final Map<UUID, UUID> votes = new LinkedHashMap<>();
    private long nominationStartMillis;
    private long nominationEndMillis;
    /**
     * The voting start, voting end and completed times are not set by the main constructor and
     * stay 0 until their setters run.
     */
    private long votingStartMillis;
    private long votingEndMillis;
    private long completedMillis;
    private UUID winnerId;
    /**
     * Starts empty rather than null; the constructor and setters pass names and reasons through
     * safe(), so neither string is ever null.
     */
    private String winnerName = "";
    private String auditReason = "";

    public VillageElection(UUID id, String villageId, ElectionPhase phase, long nominationStartMillis, long nominationEndMillis, String auditReason) {
        this.id = id;
        this.villageId = villageId;
        this.phase = phase;
        this.nominationStartMillis = nominationStartMillis;
        this.nominationEndMillis = nominationEndMillis;
        this.auditReason = safe(auditReason);
    }

    public VillageElection(VillageElection source) {
        this.id = source.id;
        this.villageId = source.villageId;
        this.phase = source.phase;
        // New LinkedHashMaps filled with putAll keep entry order without sharing map instances
        // with the source; keys and values are UUIDs and Strings, which are immutable.
        this.candidates.putAll(source.candidates);
        this.votes.putAll(source.votes);
        this.nominationStartMillis = source.nominationStartMillis;
        this.nominationEndMillis = source.nominationEndMillis;
        this.votingStartMillis = source.votingStartMillis;
        this.votingEndMillis = source.votingEndMillis;
        this.completedMillis = source.completedMillis;
        this.winnerId = source.winnerId;
        this.winnerName = source.winnerName;
        this.auditReason = source.auditReason;
    }

    public UUID id() { return id; }
    public String villageId() { return villageId; }
    public ElectionPhase phase() { return phase; }
    public void setPhase(ElectionPhase phase) { this.phase = phase; }
    public Map<UUID, String> candidates() { return candidates; }
    public Map<UUID, UUID> votes() { return votes; }
    public long nominationStartMillis() { return nominationStartMillis; }
    public long nominationEndMillis() { return nominationEndMillis; }
    public long votingStartMillis() { return votingStartMillis; }
    public void setVotingStartMillis(long votingStartMillis) { this.votingStartMillis = votingStartMillis; }
    public long votingEndMillis() { return votingEndMillis; }
    public void setVotingEndMillis(long votingEndMillis) { this.votingEndMillis = votingEndMillis; }
    public long completedMillis() { return completedMillis; }
    public void setCompletedMillis(long completedMillis) { this.completedMillis = completedMillis; }
    public UUID winnerId() { return winnerId; }

    public void setWinner(UUID winnerId, String winnerName) {
        this.winnerId = winnerId;
        this.winnerName = safe(winnerName);
    }

    public String winnerName() { return winnerName; }
    public String auditReason() { return auditReason; }
    public void setAuditReason(String auditReason) { this.auditReason = safe(auditReason); }
    /**
     * Delegates to the phase, so phase must be non-null when this is called.
     */
    public boolean active() { return phase.active(); }

    public ElectionView view() {
        return new ElectionView(id, villageId, phase, candidates, votes, nominationStartMillis, nominationEndMillis, votingStartMillis, votingEndMillis, completedMillis, winnerId, winnerName, auditReason);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}

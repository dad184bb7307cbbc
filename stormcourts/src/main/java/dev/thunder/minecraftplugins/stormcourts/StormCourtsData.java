/*
 * Holds the plugin's entire persisted state as mutable insertion-ordered maps keyed by id, plus an
 * audit list. Storage classes fill and read it, and copy produces an independent deep copy.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StormCourtsData {

    /**
     * Never below 1, because the setter clamps it.
     */
    private int schemaVersion = 1;
    /**
     * Accessors return these live collections, so callers add and remove records directly;
     * LinkedHashMap keeps insertion order stable across iteration.
     */
    private final Map<String, CourtCase> cases = new LinkedHashMap<>();
    private final Map<UUID, CourtEvidence> evidence = new LinkedHashMap<>();
    private final Map<UUID, PlayerCourtProfile> profiles = new LinkedHashMap<>();
    private final Map<UUID, CourtWarrant> warrants = new LinkedHashMap<>();
    private final Map<UUID, CourtSentence> sentences = new LinkedHashMap<>();
    private final Map<UUID, PrisonerRecord> prisoners = new LinkedHashMap<>();
    private final Map<String, VillageOffenseRecord> villageOffenses = new LinkedHashMap<>();
    private final List<CourtAuditRecord> audits = new ArrayList<>();

    public int schemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(int schemaVersion) {
        // Clamps to at least 1: a stored value of 0 or -3 becomes 1.
        this.schemaVersion = Math.max(1, schemaVersion);
    }

    public Map<String, CourtCase> cases() {
        return cases;
    }

    public Map<UUID, CourtEvidence> evidence() {
        return evidence;
    }

    public Map<UUID, PlayerCourtProfile> profiles() {
        return profiles;
    }

    public Map<UUID, CourtWarrant> warrants() {
        return warrants;
    }

    public Map<UUID, CourtSentence> sentences() {
        return sentences;
    }

    public Map<UUID, PrisonerRecord> prisoners() {
        return prisoners;
    }

    public Map<String, VillageOffenseRecord> villageOffenses() {
        return villageOffenses;
    }

    public List<CourtAuditRecord> audits() {
        return audits;
    }

    /**
     * Copies record by record so that changing the copy never touches this instance; evidence and
     * audit entries are rebuilt field by field through their constructors rather than through a
     * copy method.
     */
    StormCourtsData copy() {
        StormCourtsData copy = new StormCourtsData();
        copy.setSchemaVersion(schemaVersion);
        cases.forEach((id, record) -> copy.cases.put(id, record.copy()));
        evidence.forEach((id, record) -> copy.evidence.put(id, new CourtEvidence(record.id(), record.caseId(), record.type(), record.submitterId(), record.submitterName(), record.text(), record.reference(), record.createdMillis())));
        profiles.forEach((id, record) -> copy.profiles.put(id, record.copy()));
        warrants.forEach((id, record) -> copy.warrants.put(id, record.copy()));
        sentences.forEach((id, record) -> copy.sentences.put(id, record.copy()));
        prisoners.forEach((id, record) -> copy.prisoners.put(id, record.copy()));
        villageOffenses.forEach((id, record) -> copy.villageOffenses.put(id, record.copy()));
        audits.forEach(record -> copy.audits.add(new CourtAuditRecord(record.id(), record.actorId(), record.actorName(), record.action(), record.target(), record.detail(), record.createdMillis())));
        return copy;
    }
}

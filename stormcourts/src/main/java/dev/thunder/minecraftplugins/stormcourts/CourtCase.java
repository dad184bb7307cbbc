/*
 * Mutable record of one accusation by an accuser against an accused player, holding the judge,
 * prosecutor and defence, the jurors with their votes, the verdict and the trial deadline. Every
 * name and text setter passes its input through cleanName or cleanText, so a blank name becomes
 * "unknown" and text is never null. Every time setter clamps negatives to 0. The juror and vote
 * maps are handed out live for callers to edit in place; copy() yields a separate instance whose
 * maps hold the same entries, and CourtCaseView.from flattens a case into plain values.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class CourtCase {
    private final String id;
    private final UUID accuserId;
    private String accuserName;
    private final UUID accusedId;
    private String accusedName;
    private String reason;
    /**
     * Defaults to OPEN, and setStatus maps null back to OPEN, so status() and active() never see
     * null.
     */
    private CourtCaseStatus status = CourtCaseStatus.OPEN;
    private long createdMillis;
    private long updatedMillis;
    private UUID judgeId;
    private String judgeName = "";
    private UUID prosecutorId;
    private String prosecutorName = "";
    private UUID defenceId;
    private String defenceName = "";
    /**
     * Insertion-ordered, so iterating jurors or votes follows the order entries were put in; both
     * maps are returned live by their getters.
     */
    private final Map<UUID, String> jurors = new LinkedHashMap<>();
    private final Map<UUID, TrialVote> juryVotes = new LinkedHashMap<>();
    /**
     * Null until a verdict is set; CourtCaseView.from shows that as an empty string.
     */
    private TrialVote verdict;
    /**
     * Zero until setTrialDeadlineMillis is called.
     */
    private long trialDeadlineMillis;

    public CourtCase(String id, UUID accuserId, String accuserName, UUID accusedId, String accusedName,
                     String reason, long nowMillis) {
        this.id = normalizeId(id);
        this.accuserId = accuserId;
        this.accuserName = cleanName(accuserName);
        this.accusedId = accusedId;
        this.accusedName = cleanName(accusedName);
        this.reason = cleanText(reason);
        // A negative clock value is stored as 0, and updatedMillis starts equal to createdMillis.
        this.createdMillis = Math.max(0L, nowMillis);
        this.updatedMillis = this.createdMillis;
    }

    public String id() {
        return id;
    }

    public UUID accuserId() {
        return accuserId;
    }

    public String accuserName() {
        return accuserName;
    }

    public void setAccuserName(String accuserName) {
        this.accuserName = cleanName(accuserName);
    }

    public UUID accusedId() {
        return accusedId;
    }

    public String accusedName() {
        return accusedName;
    }

    public void setAccusedName(String accusedName) {
        this.accusedName = cleanName(accusedName);
    }

    public String reason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = cleanText(reason);
    }

    public CourtCaseStatus status() {
        return status;
    }

    public void setStatus(CourtCaseStatus status) {
        this.status = status == null ? CourtCaseStatus.OPEN : status;
    }

    public long createdMillis() {
        return createdMillis;
    }

    public void setCreatedMillis(long createdMillis) {
        this.createdMillis = Math.max(0L, createdMillis);
    }

    public long updatedMillis() {
        return updatedMillis;
    }

    public void setUpdatedMillis(long updatedMillis) {
        this.updatedMillis = Math.max(0L, updatedMillis);
    }

    public UUID judgeId() {
        return judgeId;
    }

    public String judgeName() {
        return judgeName;
    }

    /**
     * The id may be null and a blank name becomes "unknown", while before any assignment the name
     * field is an empty string; assignProsecutor and assignDefence behave the same way.
     */
    public void assignJudge(UUID playerId, String playerName) {
        judgeId = playerId;
        judgeName = cleanName(playerName);
    }

    public UUID prosecutorId() {
        return prosecutorId;
    }

    public String prosecutorName() {
        return prosecutorName;
    }

    public void assignProsecutor(UUID playerId, String playerName) {
        prosecutorId = playerId;
        prosecutorName = cleanName(playerName);
    }

    public UUID defenceId() {
        return defenceId;
    }

    public String defenceName() {
        return defenceName;
    }

    public void assignDefence(UUID playerId, String playerName) {
        defenceId = playerId;
        defenceName = cleanName(playerName);
    }

    public Map<UUID, String> jurors() {
        return jurors;
    }

    public Map<UUID, TrialVote> juryVotes() {
        return juryVotes;
    }

    public TrialVote verdict() {
        return verdict;
    }

    public void setVerdict(TrialVote verdict) {
        this.verdict = verdict;
    }

    public long trialDeadlineMillis() {
        return trialDeadlineMillis;
    }

    public void setTrialDeadlineMillis(long trialDeadlineMillis) {
        this.trialDeadlineMillis = Math.max(0L, trialDeadlineMillis);
    }

    /**
     * Only DISMISSED, NOT_GUILTY and REVERSED end a case; every other status, including GUILTY,
     * SENTENCED and APPEAL_OPEN, counts as active.
     */
    public boolean active() {
        return status != CourtCaseStatus.DISMISSED
                && status != CourtCaseStatus.NOT_GUILTY
                && status != CourtCaseStatus.REVERSED;
    }

    /**
     * Going through the constructor reruns normalizeId and cleanName on values that already passed
     * them, which leaves them unchanged, e.g. "case--12" stays "case--12"; the copy gets new maps
     * holding the same entries.
     */
    CourtCase copy() {
        CourtCase copy = new CourtCase(id, accuserId, accuserName, accusedId, accusedName, reason, createdMillis);
        copy.status = status;
        copy.updatedMillis = updatedMillis;
        copy.judgeId = judgeId;
        copy.judgeName = judgeName;
        copy.prosecutorId = prosecutorId;
        copy.prosecutorName = prosecutorName;
        copy.defenceId = defenceId;
        copy.defenceName = defenceName;
        copy.jurors.putAll(jurors);
        copy.juryVotes.putAll(juryVotes);
        copy.verdict = verdict;
        copy.trialDeadlineMillis = trialDeadlineMillis;
        return copy;
    }

    // Blank ids fall back to a time-based id; anything outside [a-z0-9_-] becomes a dash.
    static String normalizeId(String raw) {
        // For example " Case #12 " trims and lowercases to "case #12", then the space and "#" each
        // become a dash, giving "case--12"; CourtSentence and CourtWarrant send their caseId
        // through here too.
        String value = raw == null || raw.isBlank()
                ? "case-" + Long.toUnsignedString(System.currentTimeMillis(), 36)
                : raw.trim().toLowerCase(Locale.ROOT);
        return value.replaceAll("[^a-z0-9_-]", "-");
    }

    private static String cleanName(String value) {
        return value == null || value.isBlank() ? "unknown" : value.trim();
    }

    private static String cleanText(String value) {
        return value == null ? "" : value.trim();
    }
}

package dev.thunder.minecraftplugins.stormcourts;

import java.util.UUID;

public final class VillageOffenseRecord {

    private final UUID playerId;
    private String playerName;
    private final String villageId;
    private String villageName;
    private int score;
    private int damageCount;
    private int theftCount;
    private int attackCount;
    private long firstMillis;
    private long lastMillis;
    private String caseId = "";
    private String contractId = "";
    private boolean warrantIssued;

    public VillageOffenseRecord(UUID playerId, String playerName, String villageId, String villageName, long nowMillis) {
        this.playerId = playerId;
        this.playerName = clean(playerName);
        this.villageId = CourtCase.normalizeId(villageId);
        this.villageName = clean(villageName);
        this.firstMillis = Math.max(0L, nowMillis);
        this.lastMillis = this.firstMillis;
    }

    public UUID playerId() {
        return playerId;
    }

    public String playerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = clean(playerName);
    }

    public String villageId() {
        return villageId;
    }

    public String villageName() {
        return villageName;
    }

    public void setVillageName(String villageName) {
        this.villageName = clean(villageName);
    }

    public int score() {
        return score;
    }

    public void setScore(int score) {
        this.score = Math.max(0, score);
    }

    public void addScore(int amount) {
        this.score = Math.max(0, score + amount);
    }

    public int damageCount() {
        return damageCount;
    }

    public void setDamageCount(int damageCount) {
        this.damageCount = Math.max(0, damageCount);
    }

    public void incrementDamageCount() {
        damageCount++;
    }

    public int theftCount() {
        return theftCount;
    }

    public void setTheftCount(int theftCount) {
        this.theftCount = Math.max(0, theftCount);
    }

    public void incrementTheftCount() {
        theftCount++;
    }

    public int attackCount() {
        return attackCount;
    }

    public void setAttackCount(int attackCount) {
        this.attackCount = Math.max(0, attackCount);
    }

    public void incrementAttackCount() {
        attackCount++;
    }

    public long firstMillis() {
        return firstMillis;
    }

    public void setFirstMillis(long firstMillis) {
        this.firstMillis = Math.max(0L, firstMillis);
    }

    public long lastMillis() {
        return lastMillis;
    }

    public void setLastMillis(long lastMillis) {
        this.lastMillis = Math.max(0L, lastMillis);
    }

    public String caseId() {
        return caseId;
    }

    public void setCaseId(String caseId) {
        this.caseId = caseId == null || caseId.isBlank() ? "" : CourtCase.normalizeId(caseId);
    }

    public String contractId() {
        return contractId;
    }

    public void setContractId(String contractId) {
        this.contractId = contractId == null || contractId.isBlank() ? "" : CourtCase.normalizeId(contractId);
    }

    public boolean warrantIssued() {
        return warrantIssued;
    }

    public void setWarrantIssued(boolean warrantIssued) {
        this.warrantIssued = warrantIssued;
    }

    // Player and village joined by a NUL character so the two parts cannot run together.
    public static String key(UUID playerId, String villageId) {
        return playerId + "\u0000" + CourtCase.normalizeId(villageId);
    }

    VillageOffenseRecord copy() {
        VillageOffenseRecord copy = new VillageOffenseRecord(playerId, playerName, villageId, villageName, firstMillis);
        copy.score = score;
        copy.damageCount = damageCount;
        copy.theftCount = theftCount;
        copy.attackCount = attackCount;
        copy.lastMillis = lastMillis;
        copy.caseId = caseId;
        copy.contractId = contractId;
        copy.warrantIssued = warrantIssued;
        return copy;
    }

    private static String clean(String value) {
        return value == null || value.isBlank() ? "unknown" : value.trim();
    }
}

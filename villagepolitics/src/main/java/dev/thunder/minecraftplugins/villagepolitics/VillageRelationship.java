package dev.thunder.minecraftplugins.villagepolitics;

public final class VillageRelationship {
    private final String firstVillageId;
    private final String secondVillageId;
    private int score;
    private long updatedMillis;
    private String reason;

    public VillageRelationship(String firstVillageId, String secondVillageId, int score, long updatedMillis,
            String reason) {
        String[] pair = canonicalPair(firstVillageId, secondVillageId);
        this.firstVillageId = pair[0];
        this.secondVillageId = pair[1];
        this.score = score;
        this.updatedMillis = updatedMillis;
        this.reason = reason == null ? "" : reason;
    }

    public VillageRelationship(VillageRelationship other) {
        this.firstVillageId = other.firstVillageId;
        this.secondVillageId = other.secondVillageId;
        this.score = other.score;
        this.updatedMillis = other.updatedMillis;
        this.reason = other.reason;
    }

    public String firstVillageId() {
        return firstVillageId;
    }

    public String secondVillageId() {
        return secondVillageId;
    }

    public int score() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public long updatedMillis() {
        return updatedMillis;
    }

    public void setUpdatedMillis(long updatedMillis) {
        this.updatedMillis = updatedMillis;
    }

    public String reason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason == null ? "" : reason;
    }

    public VillageRelationshipView view() {
        return new VillageRelationshipView(firstVillageId, secondVillageId, score, RelationshipTier.fromScore(score),
                updatedMillis, reason);
    }

    public static String key(String firstVillageId, String secondVillageId) {
        String[] pair = canonicalPair(firstVillageId, secondVillageId);
        return pair[0] + '\u0000' + pair[1];
    }

    private static String[] canonicalPair(String firstVillageId, String secondVillageId) {
        String first = firstVillageId == null ? "" : firstVillageId;
        String second = secondVillageId == null ? "" : secondVillageId;
        return first.compareTo(second) <= 0 ? new String[] {first, second} : new String[] {second, first};
    }
}

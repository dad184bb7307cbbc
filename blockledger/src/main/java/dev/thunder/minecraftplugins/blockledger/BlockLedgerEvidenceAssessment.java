package dev.thunder.minecraftplugins.blockledger;

/**
 * How far a case's rows look staged or framed: a score of 0 to 100 and its level, "low" (no
 * warning), "medium" or "high".
 */
public record BlockLedgerEvidenceAssessment(String riskLevel, int score, String summary) {
    public boolean highRisk() {
        return riskLevel.equals("high");
    }
}

/*
 * Immutable appeal against a ban. withDecision copies it with a new status, response and update
 * time, keeping every other field.
 */
package dev.thunder.minecraftplugins.thunderbans;

public record AppealRecord(
    String id,
    String banId,
    String playerName,
    String body,
    String status,
    String response,
    long createdMillis,
    long updatedMillis
) {
    public AppealRecord withDecision(String newStatus, String newResponse, long nowMillis) {
        return new AppealRecord(id, banId, playerName, body, newStatus, newResponse, createdMillis, nowMillis);
    }
}

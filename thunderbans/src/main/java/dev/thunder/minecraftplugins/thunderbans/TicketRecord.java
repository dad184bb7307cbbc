/*
 * Immutable record of a ticket tied to a ban. withDecision returns a copy with a new status,
 * response and updated time, keeping every other field unchanged.
 */
package dev.thunder.minecraftplugins.thunderbans;

public record TicketRecord(
        String id,
        String banId,
        String playerName,
        String type,
        String body,
        String status,
        String response,
        long createdMillis,
        long updatedMillis
) {
    public TicketRecord withDecision(String newStatus, String newResponse, long nowMillis) {
        return new TicketRecord(id, banId, playerName, type, body, newStatus, newResponse, createdMillis, nowMillis);
    }
}

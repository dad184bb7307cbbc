/*
 * Immutable history entry shared by successful and failed operations. The compact constructor maps
 * null refs, reason and message to "", so readers never meet null there. Both factories draw a
 * random id and the current time; success leaves the message empty, failure keeps its message and
 * sets balanceAfterMinor to 0, which then says nothing about the real balance.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.util.UUID;

/**
 * One history entry. Refs are "player:<uuid>", "bank:<name>", "material:<key>" or empty; the actor
 * is null for the console and for rewards.
 */
public record TransactionRecord(
        UUID id,
        TransactionType type,
        String sourceRef,
        String targetRef,
        long amountMinor,
        long balanceAfterMinor,
        UUID actorId,
        String reason,
        boolean success,
        String message,
        long createdMillis
) {
    /**
     * Runs for every construction path, the factories included.
     */
    public TransactionRecord {
        sourceRef = sourceRef == null ? "" : sourceRef;
        targetRef = targetRef == null ? "" : targetRef;
        reason = reason == null ? "" : reason;
        message = message == null ? "" : message;
    }

    public static TransactionRecord success(TransactionType type, String sourceRef, String targetRef, long amountMinor, long balanceAfterMinor, UUID actorId, String reason) {
        return new TransactionRecord(UUID.randomUUID(), type, sourceRef, targetRef, amountMinor, balanceAfterMinor, actorId, reason, true, "", System.currentTimeMillis());
    }

    public static TransactionRecord failure(TransactionType type, String sourceRef, String targetRef, long amountMinor, UUID actorId, String reason, String message) {
        return new TransactionRecord(UUID.randomUUID(), type, sourceRef, targetRef, amountMinor, 0L, actorId, reason, false, message, System.currentTimeMillis());
    }
}

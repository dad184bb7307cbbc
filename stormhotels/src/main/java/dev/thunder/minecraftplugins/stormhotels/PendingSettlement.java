/*
 * Immutable record of a payment still owed to a target, such as tax, a refund or a staff payout,
 * with retry bookkeeping. A null room, target name or reason becomes an empty string.
 */
package dev.thunder.minecraftplugins.stormhotels;

import java.util.UUID;

public record PendingSettlement(UUID id, PendingSettlementType type, String hotelId, String roomId, UUID targetId,
		String targetName, long amountMinor, String reason, int attempts, long createdMillis, long lastAttemptMillis) {

	public PendingSettlement {
		roomId = roomId == null ? "" : roomId;
		targetName = targetName == null ? "" : targetName;
		reason = reason == null ? "" : reason;
	}

	/**
	 * Returns a copy with attempts raised by one and the last attempt time set to nowMillis. The
	 * receiver is unchanged, so the caller must keep the returned value.
	 */
	public PendingSettlement withAttempt(final long nowMillis) {
		return new PendingSettlement(this.id, this.type, this.hotelId, this.roomId, this.targetId, this.targetName,
				this.amountMinor, this.reason, this.attempts + 1, this.createdMillis, nowMillis);
	}

}

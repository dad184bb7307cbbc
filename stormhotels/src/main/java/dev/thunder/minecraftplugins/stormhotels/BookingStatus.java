/*
 * Lifecycle states of a booking: only ACTIVE and GRACE grant access, CHECKED_OUT, EVICTED and
 * EXPIRED count as terminal, and PENDING_CLEANUP is neither.
 */
package dev.thunder.minecraftplugins.stormhotels;

public enum BookingStatus {
	ACTIVE,
	GRACE,
	CHECKED_OUT,
	EVICTED,
	EXPIRED,
	PENDING_CLEANUP;

	public boolean grantsAccess() {
		return this == ACTIVE || this == GRACE;
	}

	public boolean terminal() {
		return this == CHECKED_OUT || this == EVICTED || this == EXPIRED;
	}
}

/*
 * Holds the mutable state of one room booking: which tenant holds which room of which hotel, the
 * booking type and status, the amount charged and the timestamps that drive billing and access.
 * Every numeric setter clamps negatives to zero, and null tenant names become an empty string. A
 * new booking always starts ACTIVE with no failed charges and no close time, and access is decided
 * from the status together with the paid-until time.
 */
package dev.thunder.minecraftplugins.stormhotels;

import java.util.UUID;

public final class BookingRecord {

	private final UUID id;

	private final String hotelId;

	private final String roomId;

	private final UUID tenantId;

	private String tenantName;

	private final BookingType type;

	private BookingStatus status;

	private long amountMinor;

	private long startedMillis;

	private long paidUntilMillis;

	private long nextChargeMillis;

	private long graceUntilMillis;

	private int failedCharges;

	private long closedMillis;

	public BookingRecord(final UUID id, final String hotelId, final String roomId, final UUID tenantId,
			final String tenantName, final BookingType type, final long amountMinor, final long startedMillis,
			final long paidUntilMillis) {
		this.id = id;
		this.hotelId = hotelId;
		this.roomId = roomId;
		this.tenantId = tenantId;
		this.tenantName = tenantName == null ? "" : tenantName;
		this.type = type;
		this.status = BookingStatus.ACTIVE;
		this.amountMinor = Math.max(0L, amountMinor);
		this.startedMillis = Math.max(0L, startedMillis);
		this.paidUntilMillis = Math.max(0L, paidUntilMillis);
		// Only lease bookings get a next charge time, set to the end of the first paid period; any
		// other type keeps zero.
		this.nextChargeMillis = type == BookingType.LEASE ? paidUntilMillis : 0L;
	}

	public UUID id() {
		return this.id;
	}

	public String hotelId() {
		return this.hotelId;
	}

	public String roomId() {
		return this.roomId;
	}

	public UUID tenantId() {
		return this.tenantId;
	}

	public String tenantName() {
		return this.tenantName;
	}

	public void setTenantName(final String tenantName) {
		this.tenantName = tenantName == null ? "" : tenantName;
	}

	public BookingType type() {
		return this.type;
	}

	public BookingStatus status() {
		return this.status;
	}

	public void setStatus(final BookingStatus status) {
		// A null status falls back to ACTIVE, so the status field is never null and grantsAccess
		// can call it without a check.
		this.status = status == null ? BookingStatus.ACTIVE : status;
	}

	public long amountMinor() {
		return this.amountMinor;
	}

	public void setAmountMinor(final long amountMinor) {
		this.amountMinor = Math.max(0L, amountMinor);
	}

	public long startedMillis() {
		return this.startedMillis;
	}

	public void setStartedMillis(final long startedMillis) {
		this.startedMillis = Math.max(0L, startedMillis);
	}

	public long paidUntilMillis() {
		return this.paidUntilMillis;
	}

	public void setPaidUntilMillis(final long paidUntilMillis) {
		this.paidUntilMillis = Math.max(0L, paidUntilMillis);
	}

	public long nextChargeMillis() {
		return this.nextChargeMillis;
	}

	public void setNextChargeMillis(final long nextChargeMillis) {
		this.nextChargeMillis = Math.max(0L, nextChargeMillis);
	}

	public long graceUntilMillis() {
		return this.graceUntilMillis;
	}

	public void setGraceUntilMillis(final long graceUntilMillis) {
		this.graceUntilMillis = Math.max(0L, graceUntilMillis);
	}

	public int failedCharges() {
		return this.failedCharges;
	}

	public void setFailedCharges(final int failedCharges) {
		this.failedCharges = Math.max(0, failedCharges);
	}

	public void incrementFailedCharges() {
		// Unlike setFailedCharges this applies no clamp; it simply adds one to the stored count.
		this.failedCharges++;
	}

	public long closedMillis() {
		return this.closedMillis;
	}

	public void setClosedMillis(final long closedMillis) {
		this.closedMillis = Math.max(0L, closedMillis);
	}

	public boolean grantsAccess(final long nowMillis) {
		// GRACE grants access even after the paid period has ended, while ACTIVE needs
		// paidUntilMillis at or after now. With paidUntil 1000 and now 1500, an ACTIVE booking is
		// denied but a GRACE one is allowed. Every other status is denied.
		return this.status.grantsAccess() && (this.status == BookingStatus.GRACE || this.paidUntilMillis >= nowMillis);
	}

	public boolean sameRoom(final String hotelId, final String roomId) {
		// The stored ids are compared against the arguments, so null arguments simply return
		// false.
		return this.hotelId.equals(hotelId) && this.roomId.equals(roomId);
	}

}

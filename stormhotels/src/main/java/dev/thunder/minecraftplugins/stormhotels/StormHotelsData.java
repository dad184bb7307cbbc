/*
 * Holds every hotel, room, booking, review, claim-box entry, audit record and pending settlement
 * in plain collections, with no checks or copying. Each getter hands back the live collection, so
 * callers add, remove and change entries on it directly. The three maps are LinkedHashMaps, so
 * iterating them follows the order entries were put in.
 */
package dev.thunder.minecraftplugins.stormhotels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Everything StormHotels stores, held live in memory and written whole by the storage backends.
 */
public final class StormHotelsData {

	/**
	 * Defaults to 1 for fresh data; only setSchemaVersion changes it.
	 */
	private int schemaVersion = 1;

	/**
	 * The getters below return these same objects every time, so a change made through one caller
	 * is seen by all others.
	 */
	private final Map<String, HotelRecord> hotels = new LinkedHashMap<>();

	private final Map<String, RoomRecord> rooms = new LinkedHashMap<>();

	private final Map<UUID, BookingRecord> bookings = new LinkedHashMap<>();

	private final List<HotelReview> reviews = new ArrayList<>();

	private final List<ClaimBoxEntry> claimBox = new ArrayList<>();

	private final List<HotelAuditRecord> audits = new ArrayList<>();

	private final List<PendingSettlement> pendingSettlements = new ArrayList<>();

	public int schemaVersion() {
		return this.schemaVersion;
	}

	public void setSchemaVersion(final int schemaVersion) {
		this.schemaVersion = schemaVersion;
	}

	public Map<String, HotelRecord> hotels() {
		return this.hotels;
	}

	public Map<String, RoomRecord> rooms() {
		return this.rooms;
	}

	public Map<UUID, BookingRecord> bookings() {
		return this.bookings;
	}

	public List<HotelReview> reviews() {
		return this.reviews;
	}

	public List<ClaimBoxEntry> claimBox() {
		return this.claimBox;
	}

	public List<HotelAuditRecord> audits() {
		return this.audits;
	}

	public List<PendingSettlement> pendingSettlements() {
		return this.pendingSettlements;
	}

}

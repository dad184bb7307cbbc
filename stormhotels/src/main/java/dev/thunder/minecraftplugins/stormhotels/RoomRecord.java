/*
 * Holds one room's mutable state inside a hotel: its name, bounds, prices, durations, upgrade
 * level, amenities, and the container and sign blocks linked to it. A room is identified by its
 * hotel id and room id together, which key() joins with a slash. Setters clamp prices to zero or
 * more and durations to at least one millisecond, and most of them call touch(). The timestamp
 * setters do not call touch().
 */
package dev.thunder.minecraftplugins.stormhotels;

import java.util.LinkedHashSet;
import java.util.Set;

public final class RoomRecord {

	private final String hotelId;

	private final String id;

	private String name;

	private HotelCuboid bounds;

	/**
	 * Price charged for a single stay; the lease price is kept separately.
	 */
	private long priceMinor;

	private long leasePriceMinor;

	/**
	 * Length of one stay and length of one lease period, both at least one millisecond.
	 */
	private long stayDurationMillis;

	private long leasePeriodMillis;

	private boolean autoPricing;

	private int upgradeLevel;

	private long createdMillis;

	private long updatedMillis;

	private final Set<String> amenities = new LinkedHashSet<>();

	/**
	 * Container blocks linked to this room, and below them the sign blocks; both are
	 * insertion-ordered sets of positions.
	 */
	private final Set<StoredBlock> containers = new LinkedHashSet<>();

	private final Set<StoredBlock> signs = new LinkedHashSet<>();

	public RoomRecord(final String hotelId, final String id, final String name, final HotelCuboid bounds,
			final long priceMinor, final long stayDurationMillis, final long nowMillis) {
		this.hotelId = hotelId;
		this.id = id;
		// A null or blank name falls back to the room id.
		this.name = name == null || name.isBlank() ? id : name;
		this.bounds = bounds;
		this.priceMinor = Math.max(0L, priceMinor);
		// The lease price and lease period start equal to the stay price and stay duration until
		// they are set separately.
		this.leasePriceMinor = Math.max(0L, priceMinor);
		// Clamped to at least one millisecond, so a duration is never zero or negative.
		this.stayDurationMillis = Math.max(1L, stayDurationMillis);
		this.leasePeriodMillis = Math.max(1L, stayDurationMillis);
		this.createdMillis = nowMillis;
		this.updatedMillis = nowMillis;
	}

	public String hotelId() {
		return this.hotelId;
	}

	public String id() {
		return this.id;
	}

	public String key() {
		// Builds the composite key, so hotel "inn" with room "101" gives "inn/101".
		return key(this.hotelId, this.id);
	}

	public static String key(final String hotelId, final String roomId) {
		return hotelId + "/" + roomId;
	}

	public String name() {
		return this.name;
	}

	public void setName(final String name) {
		// The same id fallback as the constructor applies to a null or blank name.
		this.name = name == null || name.isBlank() ? this.id : name;
		touch();
	}

	public HotelCuboid bounds() {
		return this.bounds;
	}

	public void setBounds(final HotelCuboid bounds) {
		this.bounds = bounds;
		touch();
	}

	public long priceMinor() {
		return this.priceMinor;
	}

	public void setPriceMinor(final long priceMinor) {
		this.priceMinor = Math.max(0L, priceMinor);
		touch();
	}

	public long leasePriceMinor() {
		return this.leasePriceMinor;
	}

	public void setLeasePriceMinor(final long leasePriceMinor) {
		this.leasePriceMinor = Math.max(0L, leasePriceMinor);
		touch();
	}

	public long stayDurationMillis() {
		return this.stayDurationMillis;
	}

	public void setStayDurationMillis(final long stayDurationMillis) {
		this.stayDurationMillis = Math.max(1L, stayDurationMillis);
		touch();
	}

	public long leasePeriodMillis() {
		return this.leasePeriodMillis;
	}

	public void setLeasePeriodMillis(final long leasePeriodMillis) {
		this.leasePeriodMillis = Math.max(1L, leasePeriodMillis);
		touch();
	}

	public boolean autoPricing() {
		return this.autoPricing;
	}

	public void setAutoPricing(final boolean autoPricing) {
		this.autoPricing = autoPricing;
		touch();
	}

	public int upgradeLevel() {
		return this.upgradeLevel;
	}

	public void setUpgradeLevel(final int upgradeLevel) {
		this.upgradeLevel = Math.max(0, upgradeLevel);
		touch();
	}

	public long createdMillis() {
		return this.createdMillis;
	}

	public void setCreatedMillis(final long createdMillis) {
		// Does not call touch(), so restoring a saved value leaves updatedMillis unchanged.
		this.createdMillis = Math.max(0L, createdMillis);
	}

	public long updatedMillis() {
		return this.updatedMillis;
	}

	public void setUpdatedMillis(final long updatedMillis) {
		this.updatedMillis = Math.max(0L, updatedMillis);
	}

	public Set<String> amenities() {
		// Returns the live set, as containers() and signs() also do; changes made through them do
		// not call touch().
		return this.amenities;
	}

	public Set<StoredBlock> containers() {
		return this.containers;
	}

	public Set<StoredBlock> signs() {
		return this.signs;
	}

	public void touch() {
		// Sets updatedMillis from the system clock, not from a time passed in by the caller.
		this.updatedMillis = System.currentTimeMillis();
	}

}

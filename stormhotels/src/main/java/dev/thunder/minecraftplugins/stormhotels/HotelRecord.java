/*
 * Holds one hotel's mutable state: its owner, display name, bounds, bank, publication and pricing
 * flags, amenities, staff roles and receptionist positions. The permission helpers at the bottom
 * decide owner, manager, staff and receptionist rights, and HotelAccessRules builds on them. Most
 * setters update updatedMillis through touch(). The setters for the two timestamps do not, so
 * stored values can be restored without being overwritten by the clock.
 */
package dev.thunder.minecraftplugins.stormhotels;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class HotelRecord {

	private final String id;

	private final UUID ownerId;

	private String ownerName;

	private String name;

	private HotelCuboid bounds;

	private String bankName;

	private boolean published;

	private int upgradeLevel;

	private boolean autoPricing;

	private long createdMillis;

	private long updatedMillis;

	/**
	 * Insertion-ordered, so amenities keep the order they were added in; the set is handed out
	 * live by amenities().
	 */
	private final Set<String> amenities = new LinkedHashSet<>();

	/**
	 * Role for each staff player. The owner is not required to be listed here, because every
	 * permission check tests ownerId separately.
	 */
	private final Map<UUID, HotelStaffRole> staff = new LinkedHashMap<>();

	/**
	 * Block position stored for each human receptionist, keyed by player id and kept in insertion
	 * order.
	 */
	private final Map<UUID, StoredBlock> humanReceptionists = new LinkedHashMap<>();

	private StoredBlock npcReceptionistLocation;

	public HotelRecord(final String id, final UUID ownerId, final String ownerName, final String name,
			final HotelCuboid bounds, final String bankName, final long nowMillis) {
		this.id = id;
		this.ownerId = ownerId;
		this.ownerName = ownerName == null ? "" : ownerName;
		// A null or blank name falls back to the hotel id, so the name is never empty.
		this.name = name == null || name.isBlank() ? id : name;
		this.bounds = bounds;
		this.bankName = bankName == null ? "" : bankName;
		// Both timestamps come from the caller's clock value, while touch() later uses the system
		// clock.
		this.createdMillis = nowMillis;
		this.updatedMillis = nowMillis;
	}

	public String id() {
		return this.id;
	}

	public UUID ownerId() {
		return this.ownerId;
	}

	public String ownerName() {
		return this.ownerName;
	}

	public void setOwnerName(final String ownerName) {
		this.ownerName = ownerName == null ? "" : ownerName;
		touch();
	}

	public String name() {
		return this.name;
	}

	public void setName(final String name) {
		// The same id fallback as the constructor applies, so setName(" ") restores the id as the
		// name.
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

	public String bankName() {
		return this.bankName;
	}

	public void setBankName(final String bankName) {
		this.bankName = bankName == null ? "" : bankName;
		touch();
	}

	public boolean published() {
		return this.published;
	}

	public void setPublished(final boolean published) {
		this.published = published;
		touch();
	}

	public int upgradeLevel() {
		return this.upgradeLevel;
	}

	public void setUpgradeLevel(final int upgradeLevel) {
		this.upgradeLevel = Math.max(0, upgradeLevel);
		touch();
	}

	public boolean autoPricing() {
		return this.autoPricing;
	}

	public void setAutoPricing(final boolean autoPricing) {
		this.autoPricing = autoPricing;
		touch();
	}

	public long createdMillis() {
		return this.createdMillis;
	}

	/**
	 * Does not call touch(), so restoring a saved value leaves updatedMillis unchanged.
	 */
	public void setCreatedMillis(final long createdMillis) {
		this.createdMillis = Math.max(0L, createdMillis);
	}

	public long updatedMillis() {
		return this.updatedMillis;
	}

	public void setUpdatedMillis(final long updatedMillis) {
		this.updatedMillis = Math.max(0L, updatedMillis);
	}

	/**
	 * Returns the live set. Adding or removing amenities through it does not call touch(), so
	 * updatedMillis stays the same.
	 */
	public Set<String> amenities() {
		return this.amenities;
	}

	public Map<UUID, HotelStaffRole> staff() {
		return this.staff;
	}

	public Map<UUID, StoredBlock> humanReceptionists() {
		return this.humanReceptionists;
	}

	public StoredBlock npcReceptionistLocation() {
		return this.npcReceptionistLocation;
	}

	public void setNpcReceptionistLocation(final StoredBlock npcReceptionistLocation) {
		this.npcReceptionistLocation = npcReceptionistLocation;
		touch();
	}

	public boolean ownerOrManager(final UUID playerId) {
		// A player who is not on the staff is judged as if they had the RECEPTIONIST role, so they
		// pass only if that role's canManage() returns true.
		return this.ownerId.equals(playerId)
				|| this.staff.getOrDefault(playerId, HotelStaffRole.RECEPTIONIST).canManage();
	}

	public boolean staffMember(final UUID playerId) {
		// Any staff role counts here, unlike ownerOrManager, which also requires that the role can
		// manage.
		return this.ownerId.equals(playerId) || this.staff.containsKey(playerId);
	}

	public boolean receptionist(final UUID playerId) {
		// Only the owner and the RECEPTIONIST and MANAGER roles qualify; any other staff role is
		// refused.
		return this.ownerId.equals(playerId) || this.staff.get(playerId) == HotelStaffRole.RECEPTIONIST
				|| this.staff.get(playerId) == HotelStaffRole.MANAGER;
	}

	public void touch() {
		// Uses wall-clock time, not the nowMillis value given to the constructor.
		this.updatedMillis = System.currentTimeMillis();
	}

}
